/*
 * Marks a certificate as revoked and can hold the certificate and its revocation entry, from which
 * the revocation date and reason code are read.
 */
package com.solrator.toolkit.exceptions;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ReasonCode;

import java.util.Date;

/**
 * This exception means that a certificate being validated is revoked.
 */
public class RevocationException extends CertificationException {

    /**
     * Package-private so that subclasses such as RevocationWarningException can copy these values
     * in after construction. Both stay null with the message-only constructor.
     */
    X509Certificate certificate;

    RevokedCertificate details;

    public RevocationException(String msg) {
        super(msg);
    }

    /**
     * Supplies a default message.
     */
    public RevocationException(X509Certificate cert, RevokedCertificate rcert) {
        this("The certificate being validated is revoked.", cert, rcert);
    }

    public RevocationException(String msg, X509Certificate cert, RevokedCertificate rcert) {
        super(msg);
        certificate = cert;
        details = rcert;
    }

    public RevocationException(String msg, Exception e, X509Certificate cert, RevokedCertificate rcert) {
        super(msg, e);
        certificate = cert;
        details = rcert;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public RevokedCertificate getDetails() {
        return details;
    }

    /**
     * Null when no revocation entry was given; otherwise the entry's own date.
     */
    public Date getRevocationDate() {
        if (details != null) {
            return details.getRevocationDate();
        }
        return null;
    }

    /**
     * Returns null without a revocation entry; otherwise casts the entry's ReasonCode extension
     * from the generic lookup. A failure to parse that extension is rethrown unchanged as
     * X509ExtensionInitException.
     */
    public ReasonCode getRevocationReason() throws X509ExtensionInitException {
        try {
            if (details == null) {
                return null;
            }
            return (ReasonCode) details.getExtension(ReasonCode.oid);
        } catch (X509ExtensionInitException ex) {
            throw ex;
        }
    }
}
