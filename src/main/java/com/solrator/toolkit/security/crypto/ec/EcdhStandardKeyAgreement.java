package com.solrator.toolkit.security.crypto.ec;

import java.security.spec.ECPoint;

/**
 * Elliptic curve Diffie-Hellman key agreement.
 * <p>
 * This implementation supports the key agreement primitive for the following algorithm:
 * <ul>
 * <li>ECDH;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 * @see javax.crypto.KeyAgreementSpi
 */
public final class EcdhStandardKeyAgreement extends EcdhKeyAgreement {

  /**
   * Creates the KeyAgreementSpi implementation.
   */
  public EcdhStandardKeyAgreement() {
  }


  /**
   * Plain multiplication through the curve context. The caller validates the input point after
   * this returns.
   */
  @Override
  ECPoint multiplyPoint(ECPoint inputPoint) {
    return curveContext.multiply(privateScalar, inputPoint);
  }
}
