package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * ECDSA signature and verification.
 * <p>
 * This implementation supports the asymmetric digital signature and verification primitive for the following
 * algorithm(s):
 * <ul>
 * <li>ECDSA;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 */
public abstract class EcdsaSignature extends DigitalSignature {

  /**
   * Constructs itself using the specified parameter.
   *
   * @param algorithm the algorithm.
   * @param secondaryLoad flag passed on to the base class.
   * @param primaryClassName primary class name.
   * @param secondaryClassName secondary class name.
   * @param tertiaryClassName tertiary class name.
   */
  EcdsaSignature(String algorithm, boolean secondaryLoad, String primaryClassName, String secondaryClassName,
      String tertiaryClassName) {
    // All settings go to the base class unchanged. Each subclass supplies its algorithm name and
    // the class names of its implementations.
    super(algorithm, secondaryLoad, primaryClassName, secondaryClassName, tertiaryClassName);
  }


  /**
   * Returns the ECDSA digital signature implementation for the given algorithm.
   *
   * @param algorithm the algorithm name.
   * @return the implementation.
   * @throws RuntimeException if setup of this service failed.
   */
  @Override
  protected final DigitalSignatureImpl getDigitalSignatureImpl(String algorithm) throws RuntimeException {
    // The implementation is picked by algorithm name alone, so each subclass only needs to pass
    // its own name.
    return EcdsaSignatureBase.createInstance(algorithm);
  }
}
