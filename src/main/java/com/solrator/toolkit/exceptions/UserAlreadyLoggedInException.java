package com.solrator.toolkit.exceptions;

/**
 * Indicates that a logon attempt failed because the user has already been logged on
 */
public class UserAlreadyLoggedInException extends UserRetryException {

    /**
     * A UserRetryException, so callers may treat it as retryable.
     */
    public UserAlreadyLoggedInException(String msg) {
        super(msg);
    }
}
