/*
 * Sets up the Pkcs11RsaSignatureImpl base with no digest algorithm info and an empty prefix.
 */
package com.solrator.toolkit.security.crypto.rsa;

final class RsaNullDigestPlainSignature extends Pkcs11RsaSignatureImpl {

    RsaNullDigestPlainSignature() {
        super(null, new byte[0]);
    }
}
