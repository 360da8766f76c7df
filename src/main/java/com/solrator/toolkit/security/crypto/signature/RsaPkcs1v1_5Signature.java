package com.solrator.toolkit.security.crypto.signature;

/**
 * This abstract digital signature class is the base class of the PKCS #1 v1.5
 * RSA-based digital signature algorithms.
 *
 * @see  RsaSignature
 * @see  RawSslRsaSignature
 */
public abstract class RsaPkcs1v1_5Signature extends RsaSignature {

  /**
   * Constructor.
   *
   * @param  algorithm
   *         This is the digital signature algorithm identifier.
   * @param  digestInternal
   *         This is the digest flag passed on to the base class.
   * @param  toolkitImpl
   *         This is the underlying toolkit implementation class-name.
   * @param  jcaImpl
   *         This is the underlying JCA implementation class-name.
   * @param  iaikImpl
   *         This is the underlying IAIK implementation class-name, or {@code null}.
   */
  RsaPkcs1v1_5Signature(String algorithm, boolean digestInternal, String toolkitImpl,
    String jcaImpl, String iaikImpl) {
    // Adds nothing to RsaSignature. It only groups the PKCS #1 v1.5 variants under one type.
    super(algorithm, digestInternal, toolkitImpl, jcaImpl, iaikImpl);
  } // RsaPkcs1v1_5Signature(String, boolean, String, String, String)

} // abstract class RsaPkcs1v1_5Signature
