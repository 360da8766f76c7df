package com.solrator.toolkit.exceptions;

/**
 * Indicates that an operation failed because prerequisite user authentication was not present
 */
public class UserNotLoggedInException extends UserRetryException {

    /**
     * Retryable once the user has logged in.
     */
    public UserNotLoggedInException(String msg) {
        super(msg);
    }
}
