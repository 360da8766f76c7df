package com.solrator.toolkit.security.crypto.signature;

/**
 * This digital signature class provides an implementation for the SHA1withRSA
 * PKCS #1 v1.5 RSA-based digital signature algorithm.
 *
 * @see com.solrator.toolkit.security.crypto.signature.RsaSignature
 */
public final class Sha1RsaSignature
extends RsaPkcs1v1_5Signature
{
  /**
   * The default constructor.
   */
  public Sha1RsaSignature() {
    // The true flag means the input is digested internally. All three implementation names are
    // given, so SHA1withRSA has an IAIK implementation too.
    super(
          // Digital Signature Algorithm:
          "SHA1withRSA",
          true,
          // Implementation(s):
          // Toolkit implementation:
          "com.solrator.toolkit.security.crypto.rsa.RsaSha1LegacySignature",
          // JCA implementation:
          "com.solrator.toolkit.security.crypto.rsa.RsaSha1PrefixSignature",
          // IAIK implementation:
          "com.solrator.toolkit.security.crypto.rsa.CapiSha1Signature"
          );
  }
}
