/*
 * Binds the SHA-512 digest info and sha512PrefixWithNull to the shared RSA digest-signature logic
 * in AbstractRsaDigestSignature.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * SHA-512/RSA signature implementation.
 */
final class Sha512RsaSignatureImpl extends AbstractRsaDigestSignature {

    Sha512RsaSignatureImpl() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512, sha512PrefixWithNull);
    }
}
