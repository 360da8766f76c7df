/*
 * Software verifier with null algorithm info, so each digest's length drives the key-strength
 * check.
 */
package com.solrator.toolkit.security.crypto.rsa;

final class RsaNullDigestSignature extends AbstractRsaDigestSignature {

    RsaNullDigestSignature() {
        super(null, new byte[0]);
    }
}
