package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.util.SecureUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;

/**
 * Performs the private key operations of a confined RSA key with the key material its owner
 * recovered for the one operation: the padded private key operation (signing with PKCS #1
 * padding) and the decryption of a padded message.
 */
final class RsaDecryptor {

    /** The confined key whose recovered material the operations use. */
    private final RsaConfinedPrivateKey owner;

    RsaDecryptor(RsaConfinedPrivateKey owner) {
        this.owner = owner;
    }

    /**
     * Pads the input with the given PKCS #1 padding type and applies the private key to it.
     */
    byte[] decryptPadded(byte[] input, int offset, int length, int paddingType, byte[] oaepParams,
                         RSAPrivateKey key, SecureRandom prng) throws BadPaddingException {
        int modulusLength = RsaPrimitives.privateKeyLength(key);
        // The padding fills modulusLength - 1 octets. The value then has an implicit zero leading
        // octet and stays below the modulus.
        byte[] padded = Pkcs1Padding.encodeBlock(input, modulusLength - 1, offset, length, paddingType, oaepParams,
                prng);
        try {
            return RsaPrimitives.rawSign(key, modulusLength, padded, prng);
        } catch (SignatureException cause) {
            // BadPaddingException is the only checked exception this method declares, so signing
            // failures are reported as one, with the cause kept.
            BadPaddingException bpe = new BadPaddingException(cause.getMessage());
            bpe.initCause(cause);
            throw bpe;
        } finally {
            // padded holds the input in the clear. It is wiped whether signing succeeds or throws.
            SecureUtils.wipe(padded);
        }
    }

    /**
     * Applies the private key to the ciphertext and removes the given PKCS #1 padding.
     */
    byte[] decryptMessage(byte[] input, int offset, int length, int paddingType, byte[] oaepParams,
                          RSAPrivateKey key, SecureRandom prng) throws BadPaddingException {
        int modulusLength = RsaPrimitives.privateKeyLength(key);
        // Shorter ciphertexts are accepted, since as big-endian integers they have implicit
        // leading zero octets.
        if (length > modulusLength) {
            throw new BadPaddingException("The ciphertext does not suit this RSA key");
        }
        byte[] ciphertext = new byte[length];
        System.arraycopy(input, offset, ciphertext, 0, length);
        byte[] block;
        try {
            block = RsaPrimitives.rawSign(key, modulusLength, ciphertext, prng);
        } catch (SignatureException cause) {
            BadPaddingException bpe = new BadPaddingException(cause.getMessage());
            bpe.initCause(cause);
            throw bpe;
        }
        // The result of the leading-octet check is held, not thrown. The padding is decoded either
        // way, and a nonzero octet is reported only afterwards.
        boolean leadingOctetBad = block[0] != 0;
        // The padding works on the block without its leading zero octet.
        byte[] padded = new byte[modulusLength - 1];
        System.arraycopy(block, 1, padded, 0, padded.length);
        SecureUtils.wipe(block);
        try {
            byte[] message = Pkcs1Padding.decodeBlock(padded, paddingType, oaepParams);
            if (leadingOctetBad) {
                // The decoded message is wiped before the error, so nothing from a rejected block
                // is returned.
                SecureUtils.wipe(message);
                throw new BadPaddingException("Decryption error");
            }
            return message;
        } finally {
            SecureUtils.wipe(padded);
        }
    }
}
