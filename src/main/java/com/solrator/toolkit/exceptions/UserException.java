package com.solrator.toolkit.exceptions;

/**
 * Indicates that an operation on behalf of a user has failed.
 */
public class UserException extends ExceptionWithInnerException {

    /**
     * The root of the User exception hierarchy; with no cause given, getCause() returns null.
     */
    public UserException(String msg) {
        super(msg, (Exception) null);
    }

    public UserException(String msg, Exception e) {
        super(msg, e);
    }
}
