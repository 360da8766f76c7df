package com.solrator.toolkit.exceptions;

/**
 * Indicates that an attempt was made to use an algorithm that is not permitted.
 */
public class DisallowedAlgorithmException extends SecurityException {

    public DisallowedAlgorithmException(String msg) {
        super(msg);
    }

    /**
     * The cause is only put into the message text and never chained, so getCause() stays null.
     */
    public DisallowedAlgorithmException(String msg, Exception cause) {
        super(msg + ((cause == null) ? "" : ": " + cause.toString()));
    }
}
