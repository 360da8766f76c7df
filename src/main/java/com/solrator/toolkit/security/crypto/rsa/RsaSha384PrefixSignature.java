/*
 * Sets up the Pkcs11RsaSignatureImpl base with SHA-384 info and the SHA-384 prefix reached through
 * AbstractRsaDigestSignature.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha384PrefixSignature extends Pkcs11RsaSignatureImpl {

    RsaSha384PrefixSignature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384, AbstractRsaDigestSignature.sha384PrefixWithNull);
    }

}
