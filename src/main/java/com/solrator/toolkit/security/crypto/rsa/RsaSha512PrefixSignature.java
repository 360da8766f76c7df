/*
 * Sets up the Pkcs11RsaSignatureImpl base with SHA-512 info and the SHA-512 prefix reached through
 * AbstractRsaDigestSignature.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha512PrefixSignature extends Pkcs11RsaSignatureImpl {

    RsaSha512PrefixSignature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512, AbstractRsaDigestSignature.sha512PrefixWithNull);
    }

}
