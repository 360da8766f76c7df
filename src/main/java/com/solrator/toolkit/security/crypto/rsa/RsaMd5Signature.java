/*
 * Software digest verifier bound to MD5 algorithm info and the inherited MD5 prefix constant.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaMd5Signature extends AbstractRsaDigestSignature {

    RsaMd5Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD5, md5PrefixWithNull);
    }
}
