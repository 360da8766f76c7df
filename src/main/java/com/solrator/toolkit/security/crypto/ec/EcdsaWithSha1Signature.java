package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA with SHA-1 signature and verification.
 * <p>
 * This implementation supports the ECDSA signature and verification primitive for the following algorithms:
 * <ul>
 * <li>SHA1withECDSA;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 */
public final class EcdsaWithSha1Signature extends EcdsaSignature {

  /**
   * Creates the Signature implementation.
   */
  public EcdsaWithSha1Signature() {
    // Registers SHA1withECDSA with the secondary-load flag set and two class names. The tertiary
    // class name stays null.
    super("SHA1withECDSA", true, "com.solrator.toolkit.security.crypto.ec.EcdsaSha1Signature", "com.solrator.toolkit.security.crypto.ec.V", null);
  }
}
