/*
 * Verifies RSA signatures over a caller-supplied digest, using a software RSA engine that each
 * instance creates in its constructor. Subclasses only pick the digest algorithm info and the
 * prefix that is passed with the digest to the engine. A public key set through engineInit goes to
 * initFromKey, and the verify methods then use the engine and prefix kept by the superclass.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

// Base for RSA signatures verified in software from a precomputed digest.
abstract class AbstractRsaDigestSignature extends Pkcs1v15RsaSignatureImpl {

    AbstractRsaDigestSignature(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo, byte[] digestPrefix) {
        super(digestAlgInfo, new SoftwareRsaSignatureEngine(), digestPrefix);
    }

    @Override
    protected final void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        initFromKey(false, publicKey, params);
    }

    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) throws SignatureException {
        // A null algorithm info is the null-digest case. Key strength is then judged from the
        // supplied digest length, and the failure is rethrown as SignatureException because this
        // override cannot throw InvalidKeyException.
        if (getDigestAlgInfo() == null) {
            // we need to check the key size.
            try {
                checkKeyStrength(digest.length);
            } catch (InvalidKeyException ike) {
                throw new SignatureException("Invalid key", ike);
            }
        }
        try {
            return engine.verify(digestPrefix, digest, signature);
        } finally {
            // In FIPS mode the engine is reset, which checks the public key, after every attempt.
            if (SecurityEngine.isInFIPSMode()) {
                // The reset sits in finally, so it runs whether verify returns or throws.
                engine.reset();
            }
        }
    }

    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature,
                                                    int offset, int length)
            throws SignatureException {
        // The slice is copied so that the two-array overload can be reused. For example, offset 4
        // and length 256 copy signature[4..259] into value, and the finally block wipes that copy
        // even if verification throws.
        byte[] value = new byte[length];
        System.arraycopy(signature, offset, value, 0, length);
        try {
            return engineVerifyUsingDigest(digest, value);
        } finally {
            SecureUtils.wipe(value);
        }
    }
}
