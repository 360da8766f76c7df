package com.solrator.toolkit;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * A container used to retain a certificate and its private key.
 */
class CertificateKeyPair {

  private X509Certificate certificate = null;
  private PrivateKey privateKey = null;

  /**
   * Constructor
   *
   * @param cert a certificate
   * @param key a private key
   */
  CertificateKeyPair(X509Certificate cert, PrivateKey key) {
    // Both values are stored as given; neither is checked for null or for belonging to the other.
    certificate = cert;
    privateKey = key;
  }

  /**
   * Returns the certificate.
   *
   *  @return the certificate
   */
  X509Certificate getCertificate() {
    return (certificate);
  }
  /**
   * Returns the private key.
   *
   * @return the private key.
   */
  PrivateKey getPrivateKey() {
    return (privateKey);
  }
}
