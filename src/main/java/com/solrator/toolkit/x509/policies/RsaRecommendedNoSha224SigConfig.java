/*
 * Maps an RSA key's size to a PKCS-style RSA config, skipping SHA-224 so 2048-bit keys use
 * SHA-256.
 */
package com.solrator.toolkit.x509.policies;

import java.security.KeyException;

final class RsaRecommendedNoSha224SigConfig extends EntrustSigConfig.MultipleAlgSigConfig {
  RsaRecommendedNoSha224SigConfig() {
    super("RSA-RECOMMENDED-NO-SHA224", "RSA");
  }

  @Override
  public EntrustSigConfig.SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType key) throws KeyException {
    checkKeyType(key);
    int size = key.getKeySizeBits();

    // The bounds are inclusive: 1024 bits gives SHA-1, 3072 gives SHA-256, 7680 gives SHA-384, and
    // larger keys give SHA-512.
    if (size <= 1024)
      return RSA_SHA1;
    else if (size <= 3072)
      return RSA_SHA256;
    else if (size <= 7680)
      return RSA_SHA384;
    else
      return RSA_SHA512;
  }
}
