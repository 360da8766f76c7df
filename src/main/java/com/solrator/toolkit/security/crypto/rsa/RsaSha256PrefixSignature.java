/*
 * Sets up the Pkcs11RsaSignatureImpl base with SHA-256 info and the SHA-256 prefix reached through
 * AbstractRsaDigestSignature.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha256PrefixSignature extends Pkcs11RsaSignatureImpl {

    RsaSha256PrefixSignature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256, AbstractRsaDigestSignature.sha256PrefixWithNull);
    }

}
