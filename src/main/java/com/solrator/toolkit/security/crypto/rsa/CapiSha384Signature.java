/*
 * Binds the CapiRsaSignatureImpl signing path to the SHA-384 digest descriptor, with no other
 * behaviour.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/** SHA-384 RSA signature implementation. */
final class CapiSha384Signature extends CapiRsaSignatureImpl {

    CapiSha384Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384);
    }

}
