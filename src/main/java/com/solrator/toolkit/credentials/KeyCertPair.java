package com.solrator.toolkit.credentials;

import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import iaik.x509.X509Certificate;

/**
 * Holds a private key with its certificate; the package's readers create it.
 */
final class KeyCertPair {
    EntrustPrivateKey privateKey;
    X509Certificate certificate;

    KeyCertPair() {
    }
}
