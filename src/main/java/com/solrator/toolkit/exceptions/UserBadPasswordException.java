package com.solrator.toolkit.exceptions;

/**
 * Indicates that a logon attempt failed due to bad password
 */
public class UserBadPasswordException extends UserRetryException {

    /**
     * A UserRetryException, so the logon may be retried.
     */
    public UserBadPasswordException(String msg) {
        super(msg);
    }

    public UserBadPasswordException(String msg, Exception e) {
        super(msg, e);
    }
}
