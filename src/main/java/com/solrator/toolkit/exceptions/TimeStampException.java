package com.solrator.toolkit.exceptions;

/**
 * This class represents errors due to TimeStamp response.
 */
public class TimeStampException extends ExceptionWithInnerException {
    public TimeStampException(String reason) {
        // Creates an exception with no cause.
        super(reason, null);
    }

    public TimeStampException(String msg, Exception e) {
        super(msg, e);
    }
}
