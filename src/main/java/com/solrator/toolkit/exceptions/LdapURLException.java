package com.solrator.toolkit.exceptions;

/**
 * This exception is thrown when an LDAP URL derived from a certificate's x509 fields is malformed.
 */
public class LdapURLException extends Exception {

    /**
     * Carries only a message; there is no cause.
     */
    public LdapURLException(String message) {

        super(message);
    }
}
