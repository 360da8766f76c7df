/*
 * Holds one certificate entry: signing and encryption info ids fixed at construction, plus a
 * private key and a certificate that are set later in plain or encrypted form. Each set-later
 * field stays null until its setter runs. NotBeforeComparator reads getCertificate, so a record
 * needs a certificate set before it is sorted with that comparator.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

class CertificateRecord {

    private EntrustCertInfoId signingInfoId;
    private EntrustCertInfoId encryptionInfoId;
    /**
     * The plain and encrypted fields are independent; setting one leaves the other as it was.
     */
    private PrivateKey privateKey;
    private EncryptedValue encryptedPrivateKey;
    private X509Certificate certificate;
    private EncryptedValue encryptedCertificate;

    /**
     * Both ids are stored as given, with no checks.
     */
    CertificateRecord(EntrustCertInfoId signingInfoId, EntrustCertInfoId encryptionInfoId) {
        this.signingInfoId = signingInfoId;
        this.encryptionInfoId = encryptionInfoId;
    }

    EntrustCertInfoId getSigningInfoId() {
        return signingInfoId;
    }

    EntrustCertInfoId getEncryptionInfoId() {
        return encryptionInfoId;
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    EncryptedValue getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    void setEncryptedPrivateKey(EncryptedValue encryptedPrivateKey) {
        this.encryptedPrivateKey = encryptedPrivateKey;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    EncryptedValue getEncryptedCertificate() {
        return encryptedCertificate;
    }

    void setEncryptedCertificate(EncryptedValue encryptedCertificate) {
        this.encryptedCertificate = encryptedCertificate;
    }

}
