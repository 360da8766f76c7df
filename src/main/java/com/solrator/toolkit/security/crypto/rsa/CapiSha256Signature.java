/*
 * Binds the CapiRsaSignatureImpl signing path to the SHA-256 digest descriptor, with no other
 * behaviour.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/** SHA-256 RSA signature implementation. */
final class CapiSha256Signature extends CapiRsaSignatureImpl {

    CapiSha256Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256);
    }

}
