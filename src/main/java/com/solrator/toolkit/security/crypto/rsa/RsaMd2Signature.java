/*
 * Software digest verifier bound to MD2 algorithm info and the inherited MD2 prefix constant.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaMd2Signature extends AbstractRsaDigestSignature {

    RsaMd2Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD2, md2PrefixWithNull);
    }
}
