package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * RSA digest signer for SSL 3.0 MD5+SHA1 DigestInfo padding.
 */
final class CapiSsl3Md5Sha1SignatureAlt extends CapiRsaSignatureImpl {

    CapiSsl3Md5Sha1SignatureAlt() {
        // Uses the same SSL3_SHAMD5 digest info as CapiSsl3Md5Sha1Signature.
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5);
    }

}
