package com.solrator.toolkit.exceptions;

/**
 * This class represents errors due to Certificate Transparency.
 */
public class CertificateTransparencyException extends ExceptionWithInnerException {
    /**
     * Constructor
     * @param  reason a reason for the error
     */
    public CertificateTransparencyException(String reason) {
        // Passes a null cause, so getCause() returns null.
        super(reason, null);
    }

    /**
     * Constructor
     * @param msg a reason for the error
     * @param e the inner exception
     */
    public CertificateTransparencyException(String msg, Exception e) {
        // The cause is passed to Throwable, so it appears in getMessageChain() output.
        super(msg, e);
    }
}
