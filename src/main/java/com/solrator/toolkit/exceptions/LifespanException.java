package com.solrator.toolkit.exceptions;

/**
 * This exception means that a certificate is currently beyond the boundaries of its life span and is therefore invalid.
 */
public class LifespanException extends CertificationException {

    public LifespanException() {
        // Shares the default text with the Exception-only constructor.
        super("The certificate lifespan dictates that it can't be used at the present moment.");
    }

    public LifespanException(Exception e) {
        super("The certificate lifespan dictates that it can't be used at the present moment.", e);
    }

    public LifespanException(String msg) {
        super(msg);
    }

    public LifespanException(String msg, Exception e) {
        super(msg, e);
    }
}
