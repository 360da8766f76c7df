package com.solrator.toolkit.exceptions;

/**
 * Reports a revocation problem as a warning, carrying over the certificate and revocation details of the wrapped
 * exception.
 */
public class RevocationWarningException extends RevocationException {

    public RevocationWarningException(String msg, RevocationException detail) {
        // The certificate and details are passed as null here because a null detail cannot be
        // dereferenced before super() returns.
        super(msg, detail, null, null);
        // A null detail leaves the certificate and details null.
        if (detail != null) {
            certificate = detail.getCertificate();
            details = detail.getDetails();
        }
    }

}
