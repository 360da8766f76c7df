package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA with SHA-512 signature and verification.
 * <p>
 * This implementation supports the ECDSA signature and verification primitive for the following algorithms:
 * <ul>
 * <li>SHA512withECDSA;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 */
public final class EcdsaWithSha512Signature extends EcdsaSignature {

  /**
   * Creates the Signature implementation.
   */
  public EcdsaWithSha512Signature() {
    // Registers SHA512withECDSA with the secondary-load flag set and two class names. The tertiary
    // class name stays null.
    super("SHA512withECDSA", true, "com.solrator.toolkit.security.crypto.ec.EcdsaSha512Signature", "com.solrator.toolkit.security.crypto.ec.Z", null);
  }
}
