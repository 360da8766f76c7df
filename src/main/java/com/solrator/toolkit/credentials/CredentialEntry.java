package com.solrator.toolkit.credentials;

import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One key of a user's credential store: the private key, its certificate (a history key may be
 * known only by its identifier), the identifier and the key's attributes.
 */
final class CredentialEntry {

    /**
     * The kind of key pair an entry holds, as its attributes' usage names it ("Verification" for a
     * signing key pair, "Encryption" for an encryption key pair).
     */
    static final class KeyType {
        private final String name;

        KeyType(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    static final String VERIFICATION = "Verification";

    static final String ENCRYPTION = "Encryption";

    private EntrustPrivateKey privateKey;

    private X509Certificate certificate;

    private String identifier;

    private KeyAttributes2 attributes;

    /**
     * A key with its certificate. The attributes are set from the certificate's key usage: a
     * certificate that allows signing (or has no key usage) makes a "Verification" key pair, one
     * that allows only encryption an "Encryption" key pair; a key that may decrypt gets the
     * "Encryption" purpose. The key is a current one.
     */
    CredentialEntry(EntrustPrivateKey privateKey, X509Certificate certificate) {
        // A null certificate fails in the delegated constructor before its key usage is read. The
        // attributes start empty there.
        this(privateKey, null, certificate, null);
        KeyUsage ku = certificate.getKeyUsageExtension();
        // A certificate without a key usage extension counts as both signing and decrypting, so it
        // makes a "Verification" key pair with purpose "Encryption".
        boolean signs = ku == null || ku.isSet(KeyUsage.digitalSignature) || ku.isSet(KeyUsage.nonRepudiation);
        boolean decrypts = ku == null || ku.isSet(KeyUsage.keyEncipherment) || ku.isSet(KeyUsage.dataEncipherment)
                || ku.isSet(KeyUsage.keyAgreement);
        // For example, keyEncipherment alone gives usage and purpose "Encryption", and
        // digitalSignature alone gives "Verification" with no purpose. keyCertSign alone still
        // gives usage "Encryption".
        attributes.setUsage(signs ? VERIFICATION : ENCRYPTION);
        if (decrypts) {
            attributes.setPurpose(ENCRYPTION);
        }
        attributes.setHistoric(Boolean.FALSE);
    }

    /**
     * A key known only by its identifier (a history key whose certificate the profile does not
     * hold).
     */
    CredentialEntry(EntrustPrivateKey privateKey, String identifier) {
        this(privateKey, identifier, null, null);
    }

    /**
     * A key as a profile's 'Keys' section gives it: the certificate or the identifier (one may be
     * null) and the attributes (null for none).
     */
    CredentialEntry(EntrustPrivateKey privateKey, String identifier, X509Certificate certificate, KeyAttributes2 attributes) {
        if (identifier == null && certificate == null) {
            throw new IllegalArgumentException("Either a certificate or a key identifier is required");
        }
        this.privateKey = privateKey;
        this.certificate = certificate;
        // A given identifier is kept as it is and is not checked against the certificate; it is
        // computed only when none is given.
        this.identifier = identifier != null ? identifier : computeIdentifier(certificate);
        // Null attributes become an empty set, so the methods that read the attributes always find
        // an object here.
        this.attributes = attributes != null ? attributes : new KeyAttributes2();
    }

    /**
     * A copy sharing the key and certificate, with its own attributes.
     */
    CredentialEntry(CredentialEntry other) {
        this.privateKey = other.privateKey;
        this.certificate = other.certificate;
        this.identifier = other.identifier;
        try {
            // Encoding and parsing again gives the copy attributes of its own, so changing them
            // leaves the original alone. Any failure becomes an unchecked exception.
            this.attributes = new KeyAttributes2(new String(other.attributes.encode(), "US-ASCII"));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot copy key attributes", e);
        }
    }

    /**
     * The identifier of the key a certificate certifies: the SHA-1 hash, in upper-case hex, of the
     * DER encoding of the issuer name followed by the serial number's two's-complement octets.
     */
    static String computeIdentifier(X509Certificate certificate) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The issuer goes first, then the serial. Changing the order or the encoding gives a
            // different identifier for the same certificate.
            sha1.update(iaik.asn1.DerCoder.encode(certificate.getIssuerDN().toASN1Object()));
            // toByteArray gives the shortest two's-complement form, so serial 128 is hashed as the
            // two octets 00 80.
            sha1.update(certificate.getSerialNumber().toByteArray());
            return iaik.utils.Util.toString(sha1.digest(), "");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected.
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }

    /**
     * The name under which a profile's 'Certificate History' lists the key of a certificate; it is
     * the key's identifier.
     */
    static String computeName(X509Certificate certificate) {
        return computeIdentifier(certificate);
    }

    /**
     * The key usage for reading a private key: the certificate's, or without a certificate the
     * one the attributes' usage implies (signing bits for "Verification", encipherment bits for
     * "Encryption"), else null.
     */
    static KeyUsage getKeyUsage(X509Certificate certificate, KeyAttributes2 attributes) {
        if (certificate != null) {
            // The certificate wins even when it has no key usage extension. Then null is returned
            // and the attributes are not consulted.
            return certificate.getKeyUsageExtension();
        }
        if (attributes != null) {
            if (VERIFICATION.equals(attributes.getUsage())) {
                return new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
            }
            if (ENCRYPTION.equals(attributes.getUsage())) {
                return new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
            }
        }
        return null;
    }

    KeyAttributes2 getAttributes() {
        return attributes;
    }

    void setAttributes(KeyAttributes2 attributes) {
        this.attributes = attributes;
    }

    EntrustPrivateKey getPrivateKey() {
        return privateKey;
    }

    void setPrivateKey(EntrustPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        // A null certificate keeps the old identifier. A non-null one replaces it, even an
        // identifier that was given.
        if (certificate != null) {
            this.identifier = computeIdentifier(certificate);
        }
    }

    String getIdentifier() {
        return identifier;
    }

    KeyType getKeyType() {
        // KeyType keeps Object's equality, so compare getName(), not instances.
        return new KeyType(attributes.getUsage());
    }

    /**
     * Whether the key is a current one (not a history key); see {@link KeyAttributes2#isCurrent()}.
     */
    boolean isCurrent() {
        return attributes.isCurrent();
    }

    /**
     * Whether the key may decrypt: its purpose or its usage is "Encryption".
     */
    boolean isDecryptionKey() {
        // Usage "Encryption" counts even without that purpose.
        return ENCRYPTION.equals(attributes.getPurpose()) || ENCRYPTION.equals(attributes.getUsage());
    }

    /**
     * Destroys the private key's material; the entry is of no use afterwards.
     */
    void dispose() {
        if (privateKey != null) {
            // destroys what this process holds of the key (its material, or its handles for a key
            // kept on a token or in CryptoAPI), not the key itself
            privateKey.destroyCriticalData();
            // Cleared so that a second dispose does nothing; getPrivateKey returns null
            // afterwards.
            privateKey = null;
        }
    }
}
