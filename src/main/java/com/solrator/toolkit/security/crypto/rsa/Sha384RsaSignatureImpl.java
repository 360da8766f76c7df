/*
 * Binds the SHA-384 digest info and sha384PrefixWithNull to the shared RSA digest-signature logic
 * in AbstractRsaDigestSignature.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * SHA-384/RSA signature implementation.
 */
final class Sha384RsaSignatureImpl extends AbstractRsaDigestSignature {

    Sha384RsaSignatureImpl() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384, sha384PrefixWithNull);
    }
}
