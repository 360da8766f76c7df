package com.solrator.toolkit.exceptions;

/**
 * Indicates that an operation on behalf of a user has failed for no reason that the user could reasonably recover from.
 */
public class UserFailureException extends UserException {

    /**
     * Sits beside UserRetryException and UserFatalException under UserException.
     */
    public UserFailureException(String msg) {
        super(msg, (Exception) null);
    }

    public UserFailureException(String msg, Exception e) {
        super(msg, e);
    }
}
