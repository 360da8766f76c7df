package com.solrator.toolkit.exceptions;

/**
 * Indicates that a user's request could not be processed because their certificate has been revoked.
 */
public class UserCertificateRevokedException extends UserFailureException {

    /**
     * A UserFailureException; retrying will not help.
     */
    public UserCertificateRevokedException(String msg) {
        super(msg);
    }
}
