/*
 * Fixes the signing engine of the PKCS#1 v1.5 base to a new Pkcs11RsaSigner and closes every
 * verification path. Subclasses supply only the digest descriptor and the DigestInfo prefix.
 * Public-key initialisation throws an unchecked RuntimeException, while both digest-verification
 * overloads throw SignatureException, so a caller fails at whichever of these steps it reaches
 * first.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Abstract base class for PKCS#1 v1.5 RSA signature implementations that
 * sign on a PKCS#11 device. Signature verification is not supported.
 */
abstract class Pkcs11RsaSignatureImpl extends Pkcs1v15RsaSignatureImpl {

    Pkcs11RsaSignatureImpl(
            DigitalSignatureImpl.DigestAlgorithmInfo pDigestAlgorithmInfo,
            byte[] pDigestPrefix) {
        // Each instance builds its own signer, so state set up by one object's initSign is not
        // seen by another signature object.
        super(
                pDigestAlgorithmInfo,
                new Pkcs11RsaSigner(),
                pDigestPrefix
                );
    }

    @Override
    protected final void engineInit(PublicKey key, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Throws an unchecked exception rather than InvalidKeyException, so callers that catch
        // only InvalidKeyException will not intercept it.
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device"
                                  +" is not supported.");
    }

    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature)
            throws SignatureException {
        // Both overloads fail the same way, whatever the digest, signature, offset or length
        // passed in.
        throw new SignatureException("Signature verification on a PKCS#11 hardware device"
                                  +" is not supported");
    }

    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int len)
            throws SignatureException {
        throw new SignatureException("Signature verification on a PKCS#11 hardware device"
                                  +" is not supported");
    }

}
