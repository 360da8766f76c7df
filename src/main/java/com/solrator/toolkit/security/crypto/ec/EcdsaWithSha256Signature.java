package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA with SHA-256 signature and verification.
 * <p>
 * This implementation supports the ECDSA signature and verification primitive for the following algorithms:
 * <ul>
 * <li>SHA256withECDSA;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 */
public final class EcdsaWithSha256Signature extends EcdsaSignature {

  /**
   * Creates the Signature implementation.
   */
  public EcdsaWithSha256Signature() {
    // Registers SHA256withECDSA with the secondary-load flag set and two class names. The tertiary
    // class name stays null.
    super("SHA256withECDSA", true, "com.solrator.toolkit.security.crypto.ec.EcdsaSha256Signature", "com.solrator.toolkit.security.crypto.ec.X", null);
  }
}
