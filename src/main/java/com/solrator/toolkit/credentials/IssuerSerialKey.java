/*
 * Identifies a certificate by its issuer DN and serial number, both read once at construction.
 * equals and hashCode cover only those two values and treat null as a value of its own. Two
 * certificate objects with the same issuer and serial therefore match, and the class works as a
 * hash-map or set key.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Principal;

/**
 * A certificate is identified by the certificate issuer distinguished name and serial number.
 */
class IssuerSerialKey {

    private Principal issuerDN;

    private BigInteger serialNumber;

    /**
     * A null certificate throws NullPointerException here.
     */
    IssuerSerialKey(X509Certificate cert) {
        this.issuerDN = cert.getIssuerDN();
        this.serialNumber = cert.getSerialNumber();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IssuerSerialKey)) {
            return false;
        }
        IssuerSerialKey other = (IssuerSerialKey) obj;
        if (this.issuerDN == null) {
            if (other.issuerDN != null) {
                return false;
            }
        } else {
            // Issuer names are compared with the Principal's own equals, so whether two DNs match
            // depends on that implementation.
            if (!this.issuerDN.equals(other.issuerDN)) {
                return false;
            }
        }
        if (this.serialNumber == null) {
            if (other.serialNumber != null) {
                return false;
            }
        } else {
            if (!this.serialNumber.equals(other.serialNumber)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (this.issuerDN == null ? 0 : this.issuerDN.hashCode());
        hash = 31 * hash + (this.serialNumber == null ? 0 : this.serialNumber.hashCode());
        return hash;
    }
}
