package com.solrator.toolkit.security.crypto.signature;

/**
 * This RSA-PSS digital signature class represents the "RSAPSS" digital signature
 * algorithm.
 *
 * @see  com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec
 * @see  RsaPssWithNoneSignature
 */
public final class RsaPssWithDigestSignature extends RsaPssSignature {

  /** The default constructor. */
  public RsaPssWithDigestSignature() {
    // The true flag means the input message is digested internally, while NONEwithRSAPSS takes a
    // digest directly.
    super(
      // Digital Signature Algorithm:
      "RSAPSS",
      true
    );
  } // RsaPssWithDigestSignature()

} // final class RsaPssWithDigestSignature
