package com.solrator.toolkit.exceptions;

/**
 * Indicates that a user's request was cancelled
 */
public class UserCancelledException extends UserFailureException {

    /**
     * A UserFailureException, not a retryable one.
     */
    public UserCancelledException(String msg) {
        super(msg);
    }
}
