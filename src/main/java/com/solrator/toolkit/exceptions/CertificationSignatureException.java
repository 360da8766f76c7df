package com.solrator.toolkit.exceptions;

/**
 * This exception means that a certificate's chain could not be validated for verification purposes.
 */
public class CertificationSignatureException extends CertificationException {

    public CertificationSignatureException() {
        // A fixed message used when the caller gives no detail.
        super("The certificate or CRL being validated was not signed by the claimed issuer.");
    }

    /**
     * The message is the same as the default one, with the signature failure chained as its cause.
     */
    public CertificationSignatureException(Exception e) {
        super("The certificate or CRL being validated was not signed by the claimed issuer.", e);
    }

    public CertificationSignatureException(String msg) {
        super(msg);
    }

    public CertificationSignatureException(String msg, Exception e) {
        super(msg, e);
    }
}
