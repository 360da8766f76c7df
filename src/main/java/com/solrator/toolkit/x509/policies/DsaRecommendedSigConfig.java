package com.solrator.toolkit.x509.policies;

import java.security.KeyException;

/**
 * This class is where the DSA mapping to RECOMMENDED configuration is
 * defined.
 */
final class DsaRecommendedSigConfig
  extends EntrustSigConfig.MultipleAlgSigConfig {

    /**
     * Uses the DSA-RECOMMENDED name and key type DSA; key type is checked against this name pair
     * before a signing configuration is chosen.
     */
    DsaRecommendedSigConfig() {

        super("DSA-RECOMMENDED", "DSA");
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

        // The key type is validated first; once accepted, key size is never consulted and DSA_SHA1
        // is always returned.
        checkKeyType(signKeyType);
        return DSA_SHA1;
    }
}
