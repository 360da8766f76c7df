package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.x509.SignatureSupport;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * The client settings of a user: the attributes of the user's main policy certificate, which the
 * user's CA issues, together with the CA certificate that verifies it and policy certificates of
 * other kinds. Settings without a policy certificate are not valid and have no attributes.
 */
public class ClientSettings {

    /**
     * It stays null until init copies it, so new settings have no user, no policy certificate and
     * are not valid.
     */
    private User user;

    /**
     * The main policy certificate, or null.
     */
    private AttributeCertificateBase policyCertificate;

    /**
     * The certificate of the CA that signs the policy certificates, or null.
     */
    private X509Certificate policyIssuer;

    public ClientSettings() {
    }

    /**
     * Makes these settings the same as the given ones.
     */
    public void init(ClientSettings settings) {
        // The fields are copied by reference, so both settings share the same policy certificate
        // and issuer objects. A null argument throws NullPointerException.
        this.user = settings.user;
        this.policyCertificate = settings.policyCertificate;
        this.policyIssuer = settings.policyIssuer;
    }

    /**
     * Returns the user these settings belong to, or null.
     */
    public User getUser() {
        return user;
    }

    /**
     * Returns the attribute of the main policy certificate with the given OID (dotted form), or
     * null if there is no such attribute or no policy certificate.
     */
    public Attribute getAttribute(String oid) {
        if (policyCertificate == null)
            return null;
        return policyCertificate.getAttribute(ObjectID.getObjectID(oid));
    }

    /**
     * Whether these settings come from a main policy certificate that is valid now.
     */
    public boolean isValid() {
        // Validity is checked against the current time on each call, so the result can change over
        // time.
        return policyCertificate != null && isValidPolicyCertificate(policyCertificate);
    }

    /**
     * Whether a policy certificate is valid now: it is inside its validity period, names the CA
     * as its issuer and its signature verifies with the CA's key.
     */
    public boolean isValidPolicyCertificate(AttributeCertificateBase certificate) {
        if (certificate == null || policyIssuer == null)
            return false;
        Date now = new Date();
        // A missing notBefore or notAfter leaves that side of the period open.
        if (certificate.getNotBefore() != null && now.before(certificate.getNotBefore()))
            return false;
        if (certificate.getNotAfter() != null && now.after(certificate.getNotAfter()))
            return false;
        // The issuer name must equal the CA's subject DN before the signature is even tried.
        if (certificate.getIssuer() == null || !certificate.getIssuer().equals(policyIssuer.getSubjectDN()))
            return false;
        if (certificate.getSignatureAlgorithm() == null || certificate.getSignedBytes() == null
                || certificate.getSignature() == null)
            return false;
        try {
            // Any exception during verification, such as an unsupported algorithm, counts as
            // invalid instead of propagating.
            return SignatureSupport.verify(certificate.getSignatureAlgorithm(), certificate.getSignedBytes(),
                    certificate.getSignature(), policyIssuer.getPublicKey(), null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the tester of the password rules that apply to the user's password.
     */
    public PasswordRuleTester getPasswordRuleTester() {
        // A new tester on each call, the same for every user.
        return new PasswordRuleTester();
    }

    /*
     * The settings below are the ones a user has when the policy certificate does not set them
     * (the attributes that carry them are not known here); the profile writers and the unattended
     * login read them.
     */

    /**
     * Returns the name of the algorithm that protects the user's profiles: "CAST".
     */
    public String getProfileProtectionPolicy() {
        return "CAST";
    }

    /**
     * Whether the user's keys must be kept on a token (and not in a profile): no.
     */
    public boolean getEnforceTokenUse() {
        return false;
    }

    /**
     * Whether the user may keep a desktop (non-roaming) profile: yes.
     */
    public boolean getPermitNonRoaming() {
        return true;
    }

    /**
     * Whether the user may keep a roaming profile: yes.
     */
    public boolean getPermitRoaming() {
        return true;
    }

    /**
     * Whether cross-certificates found while validating are cached in the user's .xcc file: no.
     */
    public boolean isXCertCacheEnabled() {
        return false;
    }

    /**
     * Whether keys written to a token are moved there wrapped (encrypted) rather than in the
     * clear: no.
     */
    public boolean getProtectKeyTransfer() {
        return false;
    }

    /**
     * Whether the user's certificates on a token are kept as public token objects: no.
     */
    public boolean getPublicTokenCerts() {
        return false;
    }

    /**
     * Whether keys made in CryptoAPI may be exported from it: no.
     */
    public boolean getPrivateKeyExportFromCapi() {
        return false;
    }

    /**
     * Whether keys made in CryptoAPI may go without the protection CryptoAPI gives them (a prompt
     * when they are used): no.
     */
    public boolean getAllowNoCapiProtection() {
        return false;
    }

    /**
     * Whether the user may log in unattended (server login): no.
     */
    public boolean getAllowServerLogin() {
        return false;
    }
}
