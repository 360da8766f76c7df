package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * The keys and certificates one entity uses for PKCS#7 and CMS operations: the signing key and
 * verification certificate, the encryption certificate, the CA certificate chain, the decryption
 * keys by certificate, and the verifier and store that validate the certificates of others.
 * Built from a logged-in User, whose keys and certificates are taken at construction; the
 * decryption keys are looked up in the user when asked for. Sub-classes obtain them elsewhere
 * (e.g. from a file based key store) by overriding the getters.
 */
public class KeyAndCertificateSource implements KeyAndCertContainer {

    // The user the decryption keys come from; null for sub-classes that hold their own keys.
    private User user;

    private PrivateKey signingKey;

    private X509Certificate verificationCertificate;

    private X509Certificate encryptionCertificate;

    private X509Certificate[] certificateChain;

    private CertVerifier certVerifier;

    private CollectionCS certStore;

    /**
     * For sub-classes, which supply the keys and certificates through the getters.
     */
    protected KeyAndCertificateSource() {
    }

    /**
     * Takes the keys and certificates of a logged-in user.
     *
     * @param user
     *            the user; must be logged in
     * @exception UserNotLoggedInException
     *                if the user is not logged in
     * @exception UserFatalException
     *                if the user has no CA certificate chain
     */
    public KeyAndCertificateSource(User user) throws UserNotLoggedInException, UserFatalException {
        // Checked first so a logged-out user gives this message rather than failing in one of the
        // getters below.
        if (!user.isLoggedIn()) {
            throw new UserNotLoggedInException("User is not logged in");
        }
        this.user = user;
        this.signingKey = user.getSigningKey();
        this.verificationCertificate = user.getVerificationCertificate();
        this.encryptionCertificate = user.getEncryptionCertificate();
        this.certificateChain = user.getCaCertificateChain();
        // Only the chain is required. The signing key, encryption certificate, verifier and store
        // may each be null.
        if (this.certificateChain == null) {
            throw new UserFatalException("No certificate chain available");
        }
        // Null when the user's login found neither a root nor an issuing CA certificate; the store
        // is then null too.
        this.certVerifier = user.getCertVerifier();
        this.certStore = user.getCertificateStore();
    }

    /**
     * @return the private key that signs, or null if there is none
     */
    public PrivateKey getSigningKey() {
        return signingKey;
    }

    /**
     * @return the certificate that verifies the signatures of the signing key
     */
    public X509Certificate getVerificationCertificate() {
        return verificationCertificate;
    }

    /**
     * @return the certificate others encrypt to, or null if there is none
     */
    public X509Certificate getEncryptionCertificate() {
        return encryptionCertificate;
    }

    /**
     * @return the CA certificate chain of this entity
     */
    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    /**
     * @return the CA certificate chain of this entity
     */
    public X509Certificate[] getCaCertificateChain() {
        // Delegates, so a sub-class that overrides getCertificateChain changes both getters.
        return getCertificateChain();
    }

    /**
     * @return the verifier that validates certificates to this entity's trust anchors
     */
    public CertVerifier getCertVerifier() {
        return certVerifier;
    }

    /**
     * @return the certificate store that validates certificates, or null if there is none
     */
    public CollectionCS getCertStore() {
        return certStore;
    }

    /**
     * @return the certificate store that validates certificates, or null if there is none
     */
    public CollectionCS getCertificateStore() {
        // Delegates, so a sub-class that overrides getCertStore changes both getters.
        return getCertStore();
    }

    /**
     * Finds the private key of the certificate with the given issuer and serial number.
     *
     * @return the decryption key, or null if this entity holds none for that certificate
     */
    public PrivateKey getDecryptionKey(Name issuer, BigInteger serialNumber) {
        // Only the protected constructor leaves the user null; such a sub-class gets no decryption
        // keys unless it overrides this.
        if (user == null) {
            return null;
        }
        try {
            // Looked up at each call, not at construction, so a logout after construction shows
            // here as null.
            return user.getUserPrivateKey(issuer, serialNumber);
        }
        catch (UserNotLoggedInException e) {
            // A user who logged out since holds no keys any more.
            return null;
        }
    }

    /**
     * Finds the private key of the certificate with the given issuer and (decimal) serial number.
     *
     * @return the decryption key, or null if this entity holds none for that certificate
     */
    public PrivateKey getDecryptionKey(Name issuer, String serialNumber) {
        // Unlike User.getDecryptionKey, a serial number that is not decimal throws
        // NumberFormatException here, and a null one throws NullPointerException.
        return getDecryptionKey(issuer, new BigInteger(serialNumber));
    }
}
