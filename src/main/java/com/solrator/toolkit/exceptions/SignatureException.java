package com.solrator.toolkit.exceptions;

/**
 * This exception means that the signing process was unsuccessful.
 */
public class SignatureException extends PKCS7Exception {

    public SignatureException() {

    }

    public SignatureException(String msg) {
        super(msg);
    }

    /**
     * The cause is available through getCause() and getInnerException().
     */
    public SignatureException(String msg, Exception e) {
        super(msg, e);
    }
}
