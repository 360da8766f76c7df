/*
 * Identifies a certificate by its issuer DN and subject DN, so certificates from the same issuer
 * to the same subject compare equal even when their serial numbers differ. equals and hashCode
 * cover only these two names, null-safe, which makes the class usable as a hash-map or set key.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.security.Principal;

/**
 * A certificate is identified by the certificate issuer distinguished name and subject distinguished name.
 */
class IssuerSubjectKey {

    private Principal issuerDN;

    private Principal subjectDN;

    /**
     * Both names are read once here; a null certificate throws NullPointerException.
     */
    IssuerSubjectKey(X509Certificate cert) {
        this.issuerDN = cert.getIssuerDN();
        this.subjectDN = cert.getSubjectDN();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IssuerSubjectKey)) {
            return false;
        }
        IssuerSubjectKey other = (IssuerSubjectKey) obj;
        if (this.issuerDN == null) {
            if (other.issuerDN != null) {
                return false;
            }
        } else {
            if (!this.issuerDN.equals(other.issuerDN)) {
                return false;
            }
        }
        if (this.subjectDN == null) {
            if (other.subjectDN != null) {
                return false;
            }
        } else {
            if (!this.subjectDN.equals(other.subjectDN)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The issuer is mixed in before the subject, so swapping the two names generally changes
        // the hash.
        hash = 31 * hash + (this.issuerDN == null ? 0 : this.issuerDN.hashCode());
        hash = 31 * hash + (this.subjectDN == null ? 0 : this.subjectDN.hashCode());
        return hash;
    }
}
