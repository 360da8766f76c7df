package com.solrator.toolkit.exceptions;

/**
 * Indicates that an operation was not completed and it's impossible for the user to recover.
 */
public class UserFatalException extends UserException {

    /**
     * UserRecoverException and UALException both extend this class.
     */
    public UserFatalException(String msg) {
        super(msg, (Exception) null);
    }

    public UserFatalException(String msg, Exception e) {
        super(msg, e);
    }
}
