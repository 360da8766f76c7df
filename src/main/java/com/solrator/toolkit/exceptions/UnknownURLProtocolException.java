package com.solrator.toolkit.exceptions;

/**
 * This class represents errors due to an unknown URL protocol.
 */
public class UnknownURLProtocolException extends ExceptionWithInnerException {
    public UnknownURLProtocolException(String reason) {
        // The cast selects the (String, Throwable) constructor with a null cause.
        super(reason, (Exception) null);
    }

    public UnknownURLProtocolException(String msg, Exception e) {
        super(msg, e);
    }
}
