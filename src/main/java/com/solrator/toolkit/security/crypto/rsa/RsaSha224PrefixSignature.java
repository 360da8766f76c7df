/*
 * Sets up the Pkcs11RsaSignatureImpl base with SHA-224 info and the SHA-224 prefix reached through
 * AbstractRsaDigestSignature.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha224PrefixSignature extends Pkcs11RsaSignatureImpl {

    RsaSha224PrefixSignature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA224, AbstractRsaDigestSignature.sha224PrefixWithNull);
    }

}
