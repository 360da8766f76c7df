package com.solrator.toolkit.exceptions;

/**
 * This exception means that a message is not formatted appropriately, or that a detached signed message could not be
 * verified because no detached content was supplied.
 */
public class FormatException extends PKCS7Exception {

    public FormatException() {

    }

    /**
     * Inherits PKCS7Exception's own cause handling.
     */
    public FormatException(String msg) {
        super(msg);
    }

    public FormatException(String msg, Exception e) {
        super(msg, e);
    }
}
