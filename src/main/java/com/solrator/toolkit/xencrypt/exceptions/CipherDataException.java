/*
 * Checked XMLEException subclass whose six constructors hand their arguments straight to it for
 * message lookup and cause printing.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class CipherDataException extends XMLEException {

    /**
     * Leaves the message as the base default text and records no identifier.
     */
    public CipherDataException() {
    }

    public CipherDataException(Throwable cause) {
        super(cause);
    }

    public CipherDataException(String messageId) {
        super(messageId);
    }

    public CipherDataException(String messageId, Throwable cause) {
        super(messageId, cause);
    }

    public CipherDataException(String messageId, Object[] args) {
        super(messageId, args);
    }

    public CipherDataException(String messageId, Object[] args, Throwable ex) {
        super(messageId, args, ex);
    }
}
