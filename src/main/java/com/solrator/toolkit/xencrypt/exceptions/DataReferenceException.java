/*
 * Checked exception extending XMLEException directly, not EncryptionHandlerException, so handlers
 * catching the latter will not catch it.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class DataReferenceException extends XMLEException {

    public DataReferenceException() {
    }

    public DataReferenceException(Throwable cause) {
        super(cause);
    }

    /**
     * An unknown messageId or an uninitialised bundle yields the base fallback message rather than
     * an error.
     */
    public DataReferenceException(String messageId) {
        super(messageId);
    }

    public DataReferenceException(String messageId, Throwable cause) {
        super(messageId, cause);
    }

    public DataReferenceException(String messageId, Object[] args) {
        super(messageId, args);
    }

    public DataReferenceException(String messageId, Object[] args, Throwable ex) {
        super(messageId, args, ex);
    }
}
