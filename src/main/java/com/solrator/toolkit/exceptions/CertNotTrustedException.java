package com.solrator.toolkit.exceptions;

/**
 * This exception means that a certificate's chain extends to an untrusted root certificate.
 */
public class CertNotTrustedException extends PKCS7Exception {

    public CertNotTrustedException() {

    }

    /**
     * Being a PKCS7Exception, this is also an IOException that callers may catch as one.
     */
    public CertNotTrustedException(String msg) {
        super(msg);
    }

    public CertNotTrustedException(String msg, Exception e) {
        super(msg, e);
    }
}
