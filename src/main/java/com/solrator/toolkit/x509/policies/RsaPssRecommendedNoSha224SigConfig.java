/*
 * Maps an RSA key's size to an RSA-PSS config, skipping SHA-224 so keys from 1025 to 3072 bits use
 * SHA-256.
 */
package com.solrator.toolkit.x509.policies;

import java.security.KeyException;

final class RsaPssRecommendedNoSha224SigConfig extends EntrustSigConfig.MultipleAlgSigConfig {
  RsaPssRecommendedNoSha224SigConfig() {
    super("RSAPSS-RECOMMENDED-NO-SHA224", "RSA");
  }

  @Override
  public EntrustSigConfig.SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType key) throws KeyException {
    checkKeyType(key);
    int size = key.getKeySizeBits();

    // The bounds are inclusive: 1024 bits gives SHA-1, 2048 gives SHA-256, 4096 gives SHA-384, and
    // anything above 7680 gives SHA-512.
    if (size <= 1024)
      return RSAPSS_SHA1;
    else if (size <= 3072)
      return RSAPSS_SHA256;
    else if (size <= 7680)
      return RSAPSS_SHA384;
    else
      return RSAPSS_SHA512;
  }
}
