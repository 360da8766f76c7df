package com.solrator.toolkit.security.crypto.signature;

/**
 * This RSA-PSS digital signature class represents the "NONEwithRSAPSS" digital
 * signature algorithm.
 *
 * @see  com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec
 * @see  RsaPssWithDigestSignature
 */
public final class RsaPssWithNoneSignature extends RsaPssSignature {

  /**
   * Constructor.
   */
  public RsaPssWithNoneSignature() {
    // The false flag means the data given to update is used as is, with no internal digest.
    super(
      // Digital Signature Algorithm:
      "NONEwithRSAPSS",
      false
    );
  } // RsaPssWithNoneSignature()

} // final class RsaPssWithNoneSignature
