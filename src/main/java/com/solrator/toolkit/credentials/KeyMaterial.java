/*
 * Carries one key's material: whether it is an encryption key, a signing key or both is fixed at
 * construction, and the private key, certificate and encoded key start null until set.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

// Note: for internal use only

class KeyMaterial {

    private boolean encryption;
    private boolean signing;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    /**
     * The getter and setter pass this array reference through as is.
     */
    private byte[] encodedKey;

    KeyMaterial(boolean isEncryptionKey, boolean isSigningKey) {
        this.encryption = isEncryptionKey;
        this.signing = isSigningKey;
    }

    boolean isEncryption() {
        return this.encryption;
    }

    boolean isSigning() {
        return this.signing;
    }

    PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    void setPrivateKey(PrivateKey key) {
        this.privateKey = key;
    }

    X509Certificate getCertificate() {
        return this.certificate;
    }

    void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    byte[] getEncodedKey() {
        return this.encodedKey;
    }

    void setEncodedKey(byte[] key) {
        this.encodedKey = key;
    }
}
