package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA with SHA-224 signature and verification.
 * <p>
 * This implementation supports the ECDSA signature and verification primitive for the following algorithms:
 * <ul>
 * <li>SHA224withECDSA;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 */
public final class EcdsaWithSha224Signature extends EcdsaSignature {

  /**
   * Creates the Signature implementation.
   */
  public EcdsaWithSha224Signature() {
    // Registers SHA224withECDSA with the secondary-load flag set and two class names. The tertiary
    // class name stays null.
    super("SHA224withECDSA", true, "com.solrator.toolkit.security.crypto.ec.EcdsaSha224Signature", "com.solrator.toolkit.security.crypto.ec.W", null);
  }
}
