/*
 * Sets up PKCS#11 RSA signing with the MD2 digest descriptor and the MD2 DigestInfo prefix that
 * carries NULL parameters.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MD2 RSA signature implementation.
 */
final class Pkcs11RsaMd2Signature extends Pkcs11RsaSignatureImpl {

    Pkcs11RsaMd2Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD2, md2PrefixWithNull);
    }

}
