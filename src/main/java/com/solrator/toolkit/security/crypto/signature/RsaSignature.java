package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.crypto.rsa.RsaSignatureImpl;

/**
 * This abstract digital signature class is the base class of the RSA-based digital
 * signature algorithms.
 *
 * @see  RsaPkcs1v1_5Signature
 */
public abstract class RsaSignature extends DigitalSignature {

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
  RsaSignature(String algorithm, boolean digestInternal, String toolkitImpl, String jcaImpl,
    String iaikImpl) {
    // Passes every argument through unchanged. A null iaikImpl means there is no IAIK
    // implementation.
    super(
      algorithm,
      digestInternal,
      toolkitImpl,
      jcaImpl,
      iaikImpl
    );
  } // RsaSignature(String, boolean, String, String, String)

  /**
   * Returns the RSA digital signature implementation represented by the specified
   * implementation class-name.
   *
   * @param  className
   *         This is the underlying {@code DigitalSignatureImpl} implementation class-name.
   */
  @Override
  protected final DigitalSignatureImpl getDigitalSignatureImpl(String className)
    throws RuntimeException {
    // Every RSA variant looks up its class names through RsaSignatureImpl, so a name unknown to it
    // fails here at runtime.
    return RsaSignatureImpl.getInstance(className);
  } // getDigitalSignatureImpl(String)

} // abstract class RsaSignature
