package com.solrator.toolkit.exceptions;

/**
 * This exception means that no certificate for a particular entity exists and it is required.
 */
public class NoSuchSignerException extends PKCS7Exception {

    public NoSuchSignerException() {

    }

    public NoSuchSignerException(String msg) {
        super(msg);
    }

    public NoSuchSignerException(String msg, Exception e) {
        super(msg, e);
    }
}
