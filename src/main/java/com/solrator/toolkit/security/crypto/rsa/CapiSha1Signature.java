/*
 * Binds the CapiRsaSignatureImpl signing path to the SHA-1 digest descriptor, with no other
 * behaviour.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * SHA-1 RSA signature implementation.
 */
final class CapiSha1Signature extends CapiRsaSignatureImpl {

    CapiSha1Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1);
    }

}
