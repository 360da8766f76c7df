/*
 * Software digest verifier with SHA-1 info; because the info is non-null, verification skips the
 * digest-length key check.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha1LegacySignature extends AbstractRsaDigestSignature {

    RsaSha1LegacySignature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1, sha1PrefixWithNull);
    }

}
