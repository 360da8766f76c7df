/*
 * Binds the SHA-256 digest info and sha256PrefixWithNull to the shared RSA digest-signature logic
 * in AbstractRsaDigestSignature.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * SHA-256/RSA signature implementation.
 */
final class Sha256RsaSignatureImpl extends AbstractRsaDigestSignature {

    Sha256RsaSignatureImpl() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256, sha256PrefixWithNull);
    }
}
