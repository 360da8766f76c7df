/*
 * Checked EncryptionHandlerException subclass with no state of its own; every constructor forwards
 * to the matching parent constructor and so reaches XMLEException.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class EncryptedElementSetException extends EncryptionHandlerException {

    public EncryptedElementSetException() {
    }

    public EncryptedElementSetException(Throwable cause) {
        super(cause);
    }

    public EncryptedElementSetException(String messageId) {
        super(messageId);
    }

    /**
     * The identifier selects the bundle message, and the cause is kept so printStackTrace can dump
     * it after this trace.
     */
    public EncryptedElementSetException(String messageId, Throwable cause) {
        super(messageId, cause);
    }

    public EncryptedElementSetException(String messageId, Object[] args) {
        super(messageId, args);
    }

    public EncryptedElementSetException(String messageId, Object[] args, Throwable ex) {
        super(messageId, args, ex);
    }
}
