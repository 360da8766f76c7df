package com.solrator.toolkit.security.crypto.signature;

/**
 * This digital signature class provides an implementation for the raw
 * NONEwithRSA digital signature algorithm, which signs or verifies the given data
 * without hashing it first.
 *
 * @see  RsaSignature
 * @see  Md2RsaSignature
 * @see  Md5RsaSignature
 * @see  Sha1RsaSignature
 */
public final class RawSslRsaSignature extends RsaSignature {

  /** The default constructor. */
  public RawSslRsaSignature() {
    // The false flag means no digest is computed internally: the data given to update is what is
    // signed or verified.
    super(
      // Digital Signature Algorithm:
      "NONEwithRSA",
      false,
      // Implementation(s):
      // Toolkit implementation:
      "com.solrator.toolkit.security.crypto.rsa.M",
      // JCA implementation:
      "com.solrator.toolkit.security.crypto.rsa.A",
      // IAIK implementation:
      "com.solrator.toolkit.security.crypto.rsa.q"
    );
  } // RawSslRsaSignature()

} // final class RawSslRsaSignature
