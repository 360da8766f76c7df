/*
 * Binds the CapiRsaSignatureImpl signing path to the SHA-512 digest descriptor, with no other
 * behaviour.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/** SHA-512 RSA signature implementation. */
final class CapiSha512Signature extends CapiRsaSignatureImpl {

    CapiSha512Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512);
    }

}
