package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * RSA digest signer for SSL 3.0 MD5+SHA1 DigestInfo padding.
 */
final class CapiSsl3Md5Sha1Signature extends CapiRsaSignatureImpl {

    CapiSsl3Md5Sha1Signature() {
        // Signs with the combined MD5 and SHA-1 digest described by SSL3_SHAMD5.
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5);
    }

}
