package com.solrator.toolkit.x509.policies;

import java.security.KeyException;

/**
 * This class is where the ECDSA mapping to RECOMMENDED configuration is
 * defined.
 */
final class EcdsaRecommendedSigConfig
  extends EntrustSigConfig.MultipleAlgSigConfig {

    /**
     * Registered under ECDSA-RECOMMENDED-NO-SHA224 with key type EC.
     */
    EcdsaRecommendedSigConfig() {

        super("ECDSA-RECOMMENDED-NO-SHA224", "EC");
    }

    /**
     * Returns the <code>SingleAlgSigConfig</code> that this
     * <code>MultipleAlgSigConfig</code> shall actually use for
     * signing when given an <code>EntrustAsymKeyType</code> for a
     * signing (private) key.
     *
     * @param signKeyType the <code>EntrustAsymKeyType</code>.
     * @return the <code>SingleAlgSigConfig</code>.
     * @exception KeyException if the signing key type is not suitable
     * for this configuration.
     */
    @Override
    public EntrustSigConfig.SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType signKeyType)
        throws KeyException {

        // Key type must pass the check before its size is read.
        checkKeyType(signKeyType);
        int signingKeySize = signKeyType.getKeySizeBits();
        // Digest follows the curve size, with no SHA-224 step. For example, a 224-bit key gives
        // ECDSA_SHA256, a 384-bit key ECDSA_SHA384, and a 521-bit key falls through to
        // ECDSA_SHA512.
        if (signingKeySize<=160)       return ECDSA_SHA1;
        if (signingKeySize<=256)       return ECDSA_SHA256;
        if (signingKeySize<=384)       return ECDSA_SHA384;
        else                           return ECDSA_SHA512;
    }
}
