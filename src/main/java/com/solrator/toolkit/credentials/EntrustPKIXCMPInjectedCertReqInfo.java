package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;

import iaik.x509.X509Extensions;

import java.security.PublicKey;

/**
 * A certificate request whose key pair was made elsewhere (injected): the certificate definition
 * it is for, the public key to certify, and optionally extensions for the certificate, the proof
 * of possession of the private key and the archive options of the private key. A request without
 * a proof of possession is sent as verified by the requester (raVerified).
 */
public class EntrustPKIXCMPInjectedCertReqInfo {

    private final EntrustCertInfoId certDefnId;

    /**
     * Null until setPublicKey is called.
     */
    private PublicKey publicKey;

    private X509Extensions x509Extensions;

    /**
     * Left null, the request carries no proof of possession.
     */
    private POPOSigningKey popoSigningKey;

    /**
     * Null when the private key is not to be archived.
     */
    private PKIArchiveOptions pkiArchiveOptions;

    /**
     * @param certDefnId the certificate definition the request is for
     */
    EntrustPKIXCMPInjectedCertReqInfo(EntrustCertInfoId certDefnId) {
        // Fixed at construction; the remaining parts are filled in later, only from within this
        // package.
        this.certDefnId = certDefnId;
    }

    public EntrustCertInfoId getCertDefnId() {
        return certDefnId;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public X509Extensions getX509Extensions() {
        return x509Extensions;
    }

    void setX509Extensions(X509Extensions extensions) {
        this.x509Extensions = extensions;
    }

    POPOSigningKey getPOPOSigningKey() {
        return popoSigningKey;
    }

    void setPOPOSigningKey(POPOSigningKey popoSigningKey) {
        this.popoSigningKey = popoSigningKey;
    }

    PKIArchiveOptions getPKIArchiveOptions() {
        return pkiArchiveOptions;
    }

    void setPKIArchiveOptions(PKIArchiveOptions pkiArchiveOptions) {
        this.pkiArchiveOptions = pkiArchiveOptions;
    }
}
