package com.solrator.toolkit.exceptions;

/**
 * Indicates that an operation on behalf of a user has failed but simply retrying the operation might succeed
 */
public class UserRetryException extends UserException {

    /**
     * Siblings under UserException are UserFailureException and UserFatalException.
     */
    public UserRetryException(String msg) {
        super(msg, (Exception) null);
    }

    public UserRetryException(String msg, Exception e) {
        super(msg, e);
    }
}
