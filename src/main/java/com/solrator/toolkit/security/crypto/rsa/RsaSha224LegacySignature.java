/*
 * Software digest verifier with SHA-224 info; because the info is non-null, verification skips the
 * digest-length key check.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha224LegacySignature extends AbstractRsaDigestSignature {

    RsaSha224LegacySignature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA224, sha224PrefixWithNull);
    }

}
