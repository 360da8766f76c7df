package com.solrator.toolkit.exceptions;

/**
 * Indicates that an operation was not completed and it's possible for the user to recover with the appropriate action.
 */
public class UserRecoverException extends UserFatalException {

    /**
     * Extends UserFatalException, so catching fatal errors also catches recoverable ones.
     */
    public UserRecoverException(String msg) {
        super(msg, (Exception) null);
    }

    public UserRecoverException(String msg, Exception e) {
        super(msg, e);
    }
}
