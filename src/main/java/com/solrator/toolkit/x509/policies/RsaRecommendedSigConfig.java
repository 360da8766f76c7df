/*
 * Maps an RSA key's size in bits to the RSA signature config whose digest strength grows with the
 * key.
 */
package com.solrator.toolkit.x509.policies;

import java.security.KeyException;

final class RsaRecommendedSigConfig extends EntrustSigConfig.MultipleAlgSigConfig {
  RsaRecommendedSigConfig() {
    super("RSA-RECOMMENDED", "RSA");
  }

  @Override
  public EntrustSigConfig.SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType key) throws KeyException {
    checkKeyType(key);

    int size = key.getKeySizeBits();

    // The bounds are inclusive: 1024 bits gives SHA-1, 2048 gives SHA-224, 3072 gives SHA-256,
    // 4096 gives SHA-384, and 8192 gives SHA-512.
    if (size <= 1024)
      return RSA_SHA1;
    else if (size <= 2048)
      return RSA_SHA224;
    else if (size <= 3072)
      return RSA_SHA256;
    else if (size <= 7680)
      return RSA_SHA384;
    else
      return RSA_SHA512;
  }
}
