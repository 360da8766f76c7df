/*
 * Certificate request info built from an EntrustCertInfoId, with an optional public key,
 * proof-of-possession signing key, archive options and X.509 extensions. Each constructor calls
 * super(ecii) and then applies its extra values through the setters. The overridden setters and
 * getters only delegate to the superclass.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;

import iaik.x509.X509Extensions;

import java.security.PublicKey;

public class CardMSCertReqInfo extends EntrustPKIXCMPInjectedCertReqInfo {

    public CardMSCertReqInfo(EntrustCertInfoId ecii) {
        super(ecii);
    }

    /**
     * The public key is set before any other optional value in every constructor that takes one.
     */
    public CardMSCertReqInfo(EntrustCertInfoId ecii, PublicKey publicKey) {
        super(ecii);
        setPublicKey(publicKey);
    }

    public CardMSCertReqInfo(EntrustCertInfoId ecii, PublicKey publicKey, POPOSigningKey popoSigningKey) {
        super(ecii);
        setPublicKey(publicKey);
        setPOPOSigningKey(popoSigningKey);
    }

    /**
     * Adds extensions to the public key and proof-of-possession form.
     */
    public CardMSCertReqInfo(EntrustCertInfoId ecii, PublicKey publicKey, POPOSigningKey popoSigningKey,
            X509Extensions extns) {
        super(ecii);
        setPublicKey(publicKey);
        setPOPOSigningKey(popoSigningKey);
        setX509Extensions(extns);
    }

    /**
     * This form carries archive options instead of a proof-of-possession signing key.
     */
    public CardMSCertReqInfo(PKIArchiveOptions pkiArchiveOpts, EntrustCertInfoId ecii, PublicKey publicKey) {
        super(ecii);
        setPublicKey(publicKey);
        setPKIArchiveOptions(pkiArchiveOpts);
    }

    public CardMSCertReqInfo(PKIArchiveOptions pkiArchiveOpts, EntrustCertInfoId ecii, PublicKey publicKey,
            X509Extensions extns) {
        super(ecii);
        setPublicKey(publicKey);
        setPKIArchiveOptions(pkiArchiveOpts);
        setX509Extensions(extns);
    }

    /**
     * Called from the constructors, so any change here also affects how instances are built.
     */
    @Override
    public void setPublicKey(PublicKey publicKey) {
        super.setPublicKey(publicKey);
    }

    @Override
    public void setPOPOSigningKey(POPOSigningKey popoSigningKey) {
        super.setPOPOSigningKey(popoSigningKey);
    }

    @Override
    public void setPKIArchiveOptions(PKIArchiveOptions pkiArchiveOpts) {
        super.setPKIArchiveOptions(pkiArchiveOpts);
    }

    @Override
    public POPOSigningKey getPOPOSigningKey() {
        return super.getPOPOSigningKey();
    }

    @Override
    public PKIArchiveOptions getPKIArchiveOptions() {
        return super.getPKIArchiveOptions();
    }

}
