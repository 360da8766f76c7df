package com.solrator.toolkit.exceptions;

/**
 * This exception means that the user given for a PKCS#7 operation cannot be used: the user is not
 * logged in, or has no certificate chain.
 */
public class InvalidUserException extends PKCS7Exception {

    /**
     * No message. The other constructors carry the reason the user cannot be used.
     */
    public InvalidUserException() {

    }

    public InvalidUserException(String msg) {
        super(msg);
    }

    public InvalidUserException(String msg, Exception e) {
        super(msg, e);
    }
}
