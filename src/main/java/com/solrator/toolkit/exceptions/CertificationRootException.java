package com.solrator.toolkit.exceptions;

/**
 * This exception means that a certificate's chain could not be validated for verification purposes.
 */
public class CertificationRootException extends CertificationException {

    public CertificationRootException() {
        // Has the same default text as the Exception-only constructor, but no cause.
        super("The root CA could not be validated against any trusted stores.");
    }

    /**
     * The cause is both chained and returned by getInnerException().
     */
    public CertificationRootException(Exception e) {
        super("The root CA could not be validated against any trusted stores.", e);
    }

    public CertificationRootException(String msg) {
        super(msg);
    }

    public CertificationRootException(String msg, Exception e) {
        super(msg, e);
    }
}
