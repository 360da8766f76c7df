package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * RSA digest signer for SSL 3.0 MD5+SHA1 DigestInfo padding.
 */
final class Pkcs11RsaSsl3Signature extends Pkcs11RsaSignatureImpl {

    Pkcs11RsaSsl3Signature() {
        // The empty prefix means the device signs the MD5 and SHA-1 digest with no DigestInfo
        // structure.
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5, emptyPrefix);
    }

}
