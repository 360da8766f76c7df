/*
 * Sets up the Pkcs11RsaSignatureImpl base with SHA-1 info and the SHA-1 prefix reached through
 * AbstractRsaDigestSignature.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha1PrefixSignature extends Pkcs11RsaSignatureImpl {

    RsaSha1PrefixSignature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1, AbstractRsaDigestSignature.sha1PrefixWithNull);
    }

}
