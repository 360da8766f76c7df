package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * The RSA signature scheme implementation for TokenRSAPrivateKey keys held on a PKCS #11 device.
 */
final class Pkcs11RsaSigner extends RsaSignerBase {

    /**
     * Set only by a successful initSign; signing before that finds it null.
     */
    TokenRSAPrivateKey tokenKey;
    private byte[] buffer;

    /**
     * See description for the super class implementation.
     */
    @Override
    int initSign(final Key privateKey) throws InvalidKeyException {
        // Only keys held on a PKCS #11 token are accepted. A null key fails here, when getClass is
        // called in the message.
        if (privateKey instanceof TokenRSAPrivateKey) {
            final TokenRSAPrivateKey key = (TokenRSAPrivateKey) privateKey;
            // The modulus size is read before tokenKey is replaced, so a key whose size cannot be
            // read leaves the previous key in place.
            final int modSize = PssEncoding.getModulusSize(key);
            tokenKey = key;
            return modSize;
        }
        throw new InvalidKeyException("Unsupported RSA private key;" + " Found: '" + privateKey.getClass().getName() + "', Supported: instances of ['" + TokenRSAPrivateKey.class.getName() + "']");
    }

    /**
     * See description for the super class implementation. This implementation throws an exception.
     */
    @Override
    int initVerify(final Key publicKey) throws InvalidKeyException {
        throw new InvalidKeyException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    /**
     * See description for the super class implementation.
     */
    @Override
    byte[] sign(final byte[] data, final SecureRandom random) throws SignatureException {
        // The data goes to the token unchanged, under mechanism 3L. signParts uses mechanism 1L
        // instead, on the two inputs joined together.
        return signWithMechanism(data, 3L);
    }

    /**
     * See description for the super class implementation.
     */
    @Override
    byte[] signParts(final byte[] data1, final byte[] data2, final SecureRandom random) throws SignatureException {
        // reuse a sized byte[] buffer for performance optimisation
        if ((buffer == null) || (buffer.length != (data1.length + data2.length))) {
            buffer = new byte[data1.length + data2.length];
        }
        try {
            System.arraycopy(data1, 0, buffer, 0, data1.length);
            System.arraycopy(data2, 0, buffer, data1.length, data2.length);
            return signWithMechanism(buffer, 1L);
        } finally {
            // The concatenated data is wiped even when signing throws.
            SecureUtils.wipe(buffer);
        }
    }

    /**
     * Sign the prepared data with the requested PKCS #11 mechanism.
     * 
     * @param data the data to sign.
     * @param mechID the PKCS #11 mechanism to use for signing.
     * @return the signed data ready to be used externally.
     */
    private byte[] signWithMechanism(final byte[] data, final long mechID) throws SignatureException {
        // get ready to sign
        JNIPKCS11 pkcs11 = null;
        try {
            pkcs11 = tokenKey.getPKCS11LibraryConnection().getJNIPKCS11();
        } catch (final UserFatalException fatal) {
            throw new SignatureException("Signature generation on the" + "PKCS#11 device failed; unable to access the PKCS#11 API", fatal);
        }
        final long slotID = tokenKey.getSlotID();

        // Each signature runs in its own temporary session. The session is released in finally,
        // even when signInit or sign fails.
        try {
            final long sessionID = pkcs11.getTemporarySession(slotID);
            try {
                // do the signing
                pkcs11.signInit(sessionID, mechID, tokenKey.getObjectHandle());
                return pkcs11.sign(sessionID, data);
            } finally {
                pkcs11.releaseTemporarySession(slotID, sessionID);
            }
        } catch (final UserFatalException ufx) {
            throw new SignatureException("Signature generation on the PKCS#11 device failed", ufx);
        }
    }

    /**
     * See description for the super class implementation. This implementation throws an exception.
     */
    @Override
    byte[] recover(final byte[] sig) throws SignatureException {
        throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    /**
     * See description for the super class implementation. This implementation throws an exception.
     */
    @Override
    boolean verify(final byte[] certSig, final byte[] hashAlg, final byte[] encodedAuthAttribs) throws SignatureException {
        throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    /**
     * See description for the super class implementation.
     */
    @Override
    void reset() throws SignatureException {
        // nothing to do
    }

}
