package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.dsa.DsaWithNoneSignature;

/**
 * A provider engine which implements the DSA signature algorithm with no message hash (suitable when signing a pre-hashed value).
 */
final class DsaWithNoneEngine extends EntrustDSA {

    /**
     * Constructor.
     */
    DsaWithNoneEngine() {
        super();
        // Replaces the signature set up by the parent with one that signs the given value as it
        // is, without hashing it first.
        dsaSignature = new DsaWithNoneSignature();
    }

}
