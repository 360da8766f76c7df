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
      "com.solrator.toolkit.security.crypto.rsa.RsaNullDigestSignature",
      // JCA implementation:
      "com.solrator.toolkit.security.crypto.rsa.RsaNullDigestPlainSignature",
      // IAIK implementation:
      "com.solrator.toolkit.security.crypto.rsa.CapiSsl3Md5Sha1SignatureAlt"
    );
  } // RawSslRsaSignature()

} // final class RawSslRsaSignature
