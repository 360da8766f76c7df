package com.solrator.toolkit.security.crypto.signature;

/**
 * This digital signature class provides an implementation for the MD5/RSA
 * PKCS #1 v1.5 RSA-based digital signature algorithm.
 *
 * @see  RsaSignature
 * @see  Md2RsaSignature
 * @see  RawSslRsaSignature
 * @see  Sha1RsaSignature
 */
public final class Md5RsaSignature extends RsaPkcs1v1_5Signature {

  /** The default constructor. */
  public Md5RsaSignature() {
    // The true flag means the input is digested internally. The three names select the toolkit,
    // JCA and IAIK implementations in that order.
    super(
      // Digital Signature Algorithm:
      "MD5/RSA",
      true,
      // Implementation(s):
      // Toolkit implementation:
      "com.solrator.toolkit.security.crypto.rsa.RsaMd5Signature",
      // JCA implementation:
      "com.solrator.toolkit.security.crypto.rsa.Pkcs11RsaMd5Signature",
      // IAIK implementation:
      "com.solrator.toolkit.security.crypto.rsa.CapiMd5Signature"
    );
  } // Md5RsaSignature()

} // final class Md5RsaSignature
