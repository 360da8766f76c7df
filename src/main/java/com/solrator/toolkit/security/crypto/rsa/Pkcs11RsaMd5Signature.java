/*
 * Sets up PKCS#11 RSA signing with the MD5 digest descriptor and the MD5 DigestInfo prefix that
 * carries NULL parameters.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MD5 RSA signature implementation.
 */
final class Pkcs11RsaMd5Signature extends Pkcs11RsaSignatureImpl {

    Pkcs11RsaMd5Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD5, md5PrefixWithNull);
    }

}
