/*
 * Picks an ECDSA signature config for an EC key from its size in bits, after checkKeyType checks
 * the key.
 */
package com.solrator.toolkit.x509.policies;

import java.security.KeyException;

final class EcdsaRecommendedSigConfig2 extends EntrustSigConfig.MultipleAlgSigConfig {
  EcdsaRecommendedSigConfig2() {
    super("ECDSA-RECOMMENDED", "EC");
  }

  @Override
  public EntrustSigConfig.SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType key) throws KeyException {
    checkKeyType(key);
    int size = key.getKeySizeBits();

    // The bounds are inclusive, so a 256-bit key gets ECDSA_SHA256 and a 521-bit key falls through
    // to ECDSA_SHA512.
    if (size <= 160)
      return ECDSA_SHA1;
    else if (size <= 224)
      return ECDSA_SHA224;
    else if (size <= 256)
      return ECDSA_SHA256;
    else if (size <= 384)
      return ECDSA_SHA384;
    else
      return ECDSA_SHA512;
  }
}
