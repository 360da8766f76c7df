package com.solrator.toolkit.exceptions;

/**
 * Indicates that an operation requiring key management on behalf of a user failed and that key migration or reset may
 * fix the problem.
 */
public class UserKeyManagementException extends UserRetryException {

    /**
     * Even though it is a UserRetryException, recovery may need key migration or reset rather than
     * a simple retry.
     */
    public UserKeyManagementException(String msg) {
        super(msg, (Exception) null);
    }

    public UserKeyManagementException(String msg, Exception e) {
        super(msg, e);
    }
}
