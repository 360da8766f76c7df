package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA with SHA-384 signature and verification.
 * <p>
 * This implementation supports the ECDSA signature and verification primitive for the following algorithms:
 * <ul>
 * <li>SHA384withECDSA;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 */
public final class EcdsaWithSha384Signature extends EcdsaSignature {

  /**
   * Creates the Signature implementation.
   */
  public EcdsaWithSha384Signature() {
    // Registers SHA384withECDSA with the secondary-load flag set and two class names. The tertiary
    // class name stays null.
    super("SHA384withECDSA", true, "com.solrator.toolkit.security.crypto.ec.EcdsaSha384Signature", "com.solrator.toolkit.security.crypto.ec.Y", null);
  }
}
