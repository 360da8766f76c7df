/*
 * Software verifier with the combined SSL3 digest info and an empty prefix, so the engine is given
 * the digest bytes with nothing prepended.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

// Used for SSL3: concat(MD5, SHA1)
final class RsaSsl3MdSignature extends AbstractRsaDigestSignature {

    RsaSsl3MdSignature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5, emptyPrefix);
    }
}
