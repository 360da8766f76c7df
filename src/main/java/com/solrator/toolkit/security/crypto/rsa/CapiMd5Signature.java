/*
 * Binds the CapiRsaSignatureImpl signing path to the MD5 digest descriptor, with no other
 * behaviour.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MD5 RSA signature implementation.
 */
final class CapiMd5Signature extends CapiRsaSignatureImpl {

    CapiMd5Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD5);
    }

}
