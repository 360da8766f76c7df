package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA with recommended digest signature and verification.
 * <p>
 * This implementation supports the ECDSA signature and verification primitive for the following algorithms:
 * <ul>
 * <li>RECOMMENDEDwithECDSA;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 */
public final class EcdsaWithRecommendedSignature extends EcdsaSignature {

  /**
   * Creates the Signature implementation.
   */
  public EcdsaWithRecommendedSignature() {
    // Passes RECOMMENDEDwithECDSA with the secondary-load flag set and two class names. No
    // tertiary class name is given.
    super("RECOMMENDEDwithECDSA", true, "com.solrator.toolkit.security.crypto.ec.EcdsaAutoDigestSignature", "com.solrator.toolkit.security.crypto.ec.U", null);
  }
}
