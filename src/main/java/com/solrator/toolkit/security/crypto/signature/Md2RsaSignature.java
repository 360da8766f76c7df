package com.solrator.toolkit.security.crypto.signature;

/**
 * This digital signature class provides an implementation for the MD2withRSA
 * PKCS #1 v1.5 RSA-based digital signature algorithm.
 *
 * @see  RsaSignature
 * @see  Md5RsaSignature
 * @see  RawSslRsaSignature
 * @see  Sha1RsaSignature
 */
public final class Md2RsaSignature extends RsaPkcs1v1_5Signature {

  /** The default constructor. */
  public Md2RsaSignature() {
    // The true flag asks for the message to be digested internally. The class names are passed as
    // they stand, and null means no IAIK implementation.
    super(
      // Digital Signature Algorithm:
      "MD2withRSA",
      true,
      // Implementation(s):
      // Toolkit implementation:
      "com.solrator.toolkit.security.crypto.rsa.RsaMd2Signature",
      // JCA implementation:
      "com.solrator.toolkit.security.crypto.rsa.Pkcs11RsaMd2Signature",
      // IAIK implementation:
      null
    );
  } // Md2RsaSignature()

} // final class Md2RsaSignature
