package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA without digest signature and verification.
 * <p>
 * This implementation supports the ECDSA signature and verification primitive for the following algorithms:
 * <ul>
 * <li>NONEwithECDSA;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 */
public final class EcdsaWithNoneSignature extends EcdsaSignature {

  /**
   * Creates the Signature implementation.
   */
  public EcdsaWithNoneSignature() {
    // Passes NONEwithECDSA, the secondary-load flag and two class names to the base class. The
    // tertiary class name is null.
    super("NONEwithECDSA", true, "com.solrator.toolkit.security.crypto.ec.EcdsaNoDigestSignature", "com.solrator.toolkit.security.crypto.ec.T", null);
  }
}
