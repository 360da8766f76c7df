/*
 * Raw RSA steps done in software. initSign or initVerify records the key and its modulus length in
 * octets, which later steps use to size buffers and encode blocks. Signing encodes prefix and
 * digest into a reused work buffer and hands it to RsaPrimitives.rawSign or to a confined key.
 * Verification recovers the block with the public key and compares it with two locally encoded
 * blocks, one per DigestInfo prefix variant. The matching init must run first, since the key
 * fields start null.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * Implementation of RsaSignerBase that does the raw RSA operations in
 * software. If the private-key is an instance of RsaConfinedPrivateKey, the
 * implementation of the raw RSA operation is provided by the confined key
 * implementation.
 */
final class SoftwareRsaSignatureEngine extends RsaSignerBase {

    /**
     * Set by initSign for ordinary RSA keys; sign uses it when non-null and otherwise falls back
     * to confinedKey.
     */
    private RSAPrivateKey privateKey;
    /**
     * Set by initSign for confined keys, with privateKey cleared at the same time so sign takes
     * the confined path.
     */
    private RsaConfinedPrivateKey confinedKey;
    /**
     * Set only by initVerify and read by recover and reset; initSign leaves it untouched.
     */
    private RSAPublicKey publicKey;
    /**
     * Sizes both work buffers and must equal a signature's length for verify to go on.
     */
    private int modulusLength; // keyLength in octets
    /**
     * Reallocated only when modulusLength changes, and wiped after every use.
     */
    private byte[] workBuffer;
    /**
     * Holds the block encoded with the toggled DigestInfo prefix during verify.
     */
    private byte[] altWorkBuffer;

    @Override
    int initSign(Key key) throws InvalidKeyException {
        final int keyLength;
        // Signing permission on a confined key is checked before any field changes, so a refused
        // key leaves the earlier state intact.
        if (key instanceof RsaConfinedPrivateKey) {
            final RsaConfinedPrivateKey privKey = (RsaConfinedPrivateKey)key;
            if (!privKey.isSigningAllowed())
                throw new InvalidKeyException(
                    "An attempt was made to sign, but signing is not permitted by the key usage bound to this confined RSA private key");
            // Rounds bits up to whole octets: a 2047-bit modulus gives (2047+7)>>>3 = 256, and
            // 2048 bits gives 256 as well.
            keyLength = (privKey.getModulus().bitLength()+7) >>> 3;
            confinedKey = privKey;
            privateKey = null;
        } else if (key instanceof RSAPrivateKey) {
            final RSAPrivateKey privKey = (RSAPrivateKey)key;
            keyLength = RsaPrimitives.privateKeyLength(privKey);
            privateKey = privKey;
            confinedKey = null;
        } else
            throw new InvalidKeyException(
                "Unsupported RSA private key; Found: '"+key.getClass().getName()+
                "', Supported: instances of ['"+RSAPrivateKey.class.getName()+"', '"+
                RsaConfinedPrivateKey.class.getName()+"']");
        // Reached only after a key type is accepted, so a rejected key keeps the previous length.
        modulusLength = keyLength;
        return keyLength;
    }

    @Override
    int initVerify(Key key) throws InvalidKeyException {
        final int keyLength;
        // Only RSAPublicKey is accepted; the private-key fields keep whatever initSign last set.
        if (key instanceof RSAPublicKey) {
            final RSAPublicKey pubKey = (RSAPublicKey)key;
            keyLength = RsaPrimitives.publicKeyLength(pubKey);
            publicKey = pubKey;
        } else
            throw new InvalidKeyException(
                "When initializing for signature verification an "+
                "RSA public key is required "+
                "(Expected: instance of "+RSAPublicKey.class.getName()+", Actual: "+
                key.getClass().getName()+")");
        modulusLength = keyLength;
        return keyLength;
    }

    @Override
    byte[] sign(byte[] msgRep, SecureRandom rng) throws SignatureException {
        // The path is chosen by privateKey alone, because initSign sets it to null whenever it
        // stores a confined key.
        return
            (privateKey != null)
            ? RsaPrimitives.rawSign(privateKey, modulusLength, msgRep, rng)
            : confinedKey.signRaw(msgRep, rng);
    }

    @Override
    byte[] signParts(byte[] prefix, byte[] digest, SecureRandom rng) throws SignatureException {
        // Re-use the work buffer across calls
        if (workBuffer == null || workBuffer.length != modulusLength)
           workBuffer = new byte[modulusLength];
        try {
            // Encodes the PKCS#1 block from prefix and digest in place, filling the whole
            // modulusLength-sized buffer.
            RsaPrimitives.encodeSignatureBlock(digest, modulusLength, prefix, workBuffer);
            return sign(workBuffer, rng);
        }
        finally {
            // Wiped in finally even when signing throws, so the encoded block does not stay in the
            // reused buffer.
            SecureUtils.wipe(workBuffer);
        }
    }

    @Override
    byte[] recover(byte[] signature) throws SignatureException {
        return RsaPrimitives.rawRecover(publicKey, modulusLength, signature);
    }

    @Override
    boolean verify(byte[] prefix, byte[] hash, byte[] signature) throws SignatureException {
        // A wrong-length signature is rejected before any buffer is allocated or the key is used.
        if (signature.length != modulusLength)
            return false;

        // Re-use the work buffers across calls
        if (workBuffer == null || workBuffer.length != modulusLength)
           workBuffer = new byte[modulusLength];

        if (altWorkBuffer == null || altWorkBuffer.length != modulusLength)
            altWorkBuffer = new byte[modulusLength];
 
        byte[] recovered = null;
        try {
            try {
                recovered = recover(signature);
            }
            catch (SignatureException e) {
                // A recovery failure counts as a mismatch, so malformed signatures make verify
                // return false instead of throwing.
                return false;
            }

            // Builds the expected block for the caller's prefix in workBuffer.
            RsaPrimitives.encodeSignatureBlock(hash, modulusLength, prefix, workBuffer);

            // Also accept the DigestInfo prefix encoded with or without NULL algorithm parameters.
            RsaPrimitives.encodeSignatureBlock(hash, modulusLength, Pkcs1v15RsaSignatureImpl.toggleNullParam(prefix), altWorkBuffer);

            // The non-short-circuit | runs both comparisons every time; the result is true if the
            // recovered block matches either prefix variant. For a prefix with no known variant,
            // such as emptyPrefix, toggleNullParam returns an empty array and the second block is
            // encoded with no DigestInfo.
            return Arrays.equals(recovered, workBuffer) | Arrays.equals(recovered, altWorkBuffer);
        }
        finally {
            // All three buffers are wiped on each exit from the try, including the false return
            // after a failed recovery.
            SecureUtils.wipe(workBuffer);
            SecureUtils.wipe(altWorkBuffer);
            SecureUtils.wipe(recovered);
        }
    }

    @Override
    void reset() throws SignatureException {
        try {
            // Only checks the stored public key. A SecurityException is rethrown as
            // SignatureException that keeps the message but not the cause.
            RsaPrimitives.checkPublicKey(publicKey);
        }
        catch (SecurityException e) {
            throw new SignatureException("The RSA public key is not valid: "+e.getMessage());
        }
    }
}
