package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ObjectID;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * The EMSA-PSS encoding of PKCS #1 (RFC 8017, 9.1) and the checks of the RSA-PSS and RSA-OAEP
 * parameters and keys.
 * <p>
 * The encoded message is as long as the modulus in octets, and its leftmost bit is zero
 * (emBits = 8 * emLen - 1), which suits every modulus whose length is a multiple of 8 bits.
 */
final class PssEncoding {

    /**
     * The eight zero octets that open M' = 0x00 x 8 || mHash || salt. The array is only read,
     * never written.
     */
    private static final byte[] ZEROS = new byte[8];

    private static final ObjectID[] DIGEST_ALGORITHMS = {
        ObjectID.Algorithms.id_sha1, ObjectID.Algorithms.id_sha224, ObjectID.Algorithms.id_sha256,
        ObjectID.Algorithms.id_sha384, ObjectID.Algorithms.id_sha512,
    };

    private PssEncoding() {
    }

    /**
     * EMSA-PSS-ENCODE of a message digest with the given salt, written to encoding (emLen octets).
     */
    static void encode(byte[] mHash, int emLen, MessageDigest digest, MaskGenerationFunction maskGen,
                       byte[] salt, byte[] encoding) throws SignatureException {
        int hLen = digest.getDigestLength();
        // The encoding needs emLen >= hLen + sLen + 2. For example, SHA-256 (32 octets) with a
        // 32-octet salt needs at least 66 octets, and a 2048-bit modulus gives 256.
        if (emLen < hLen + salt.length + 2) {
            throw new SignatureException("The RSA modulus is too short for the RSA-PSS encoding");
        }
        byte[] h = hashWithSalt(digest, mHash, salt);
        // DB takes everything but H and the trailing 0xbc. With emLen 256 and hLen 32, dbLen is
        // 223.
        int dbLen = emLen - hLen - 1;
        // maskedDB = (PS || 0x01 || salt) XOR MGF(H)
        maskGen.generateMask(h, 0, hLen, encoding, 0, dbLen);
        // The mask is written first and DB is XORed into it in place. The PS octets are zeros, so
        // they need no writes and keep the mask as it is. The 0x01 goes just before the salt.
        encoding[dbLen - salt.length - 1] ^= 0x01;
        for (int i = 0; i < salt.length; i++) {
            encoding[dbLen - salt.length + i] ^= salt[i];
        }
        // Clears the leftmost bit (emBits = 8 * emLen - 1), so the encoding read as an integer
        // stays below the modulus.
        encoding[0] &= 0x7f;
        // Layout: maskedDB || H || 0xbc.
        System.arraycopy(h, 0, encoding, dbLen, hLen);
        encoding[emLen - 1] = (byte) 0xbc;
    }

    /**
     * EMSA-PSS-VERIFY: whether the encoded message em (emLen octets) encodes the digest with a salt
     * of saltLength octets. scratch is a buffer of emLen octets.
     */
    static boolean verify(byte[] mHash, MessageDigest digest, MaskGenerationFunction maskGen, int saltLength,
                          byte[] em, byte[] scratch) {
        int emLen = em.length;
        int hLen = digest.getDigestLength();
        // Length, trailer octet and top bit are checked before any hashing. Every failure returns
        // false rather than throwing.
        if (emLen < hLen + saltLength + 2 || em[emLen - 1] != (byte) 0xbc || (em[0] & 0x80) != 0) {
            return false;
        }
        int dbLen = emLen - hLen - 1;
        // H is em[dbLen, dbLen + hLen). The mask goes to scratch, so em is not changed.
        maskGen.generateMask(em, dbLen, hLen, scratch, 0, dbLen);
        for (int i = 0; i < dbLen; i++) {
            scratch[i] ^= em[i];
        }
        // Clears the same bit that encode cleared, so the first PS octet can compare as zero.
        scratch[0] &= 0x7f;
        // The salt length is given by the caller, not found in DB. PS must be exactly psLen zero
        // octets followed by 0x01.
        int psLen = dbLen - saltLength - 1;
        for (int i = 0; i < psLen; i++) {
            if (scratch[i] != 0) {
                return false;
            }
        }
        if (scratch[psLen] != 0x01) {
            return false;
        }
        byte[] salt = Arrays.copyOfRange(scratch, psLen + 1, dbLen);
        byte[] h = hashWithSalt(digest, mHash, salt);
        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
        // differing octet.
        return MessageDigest.isEqual(h, Arrays.copyOfRange(em, dbLen, dbLen + hLen));
    }

    /**
     * Signs an already encoded message with the private key: RSASP1, as modulusLength octets.
     */
    static byte[] encode(RSAPrivateKey key, int modulusLength, byte[] data, SecureRandom prng)
            throws SignatureException {
        // This applies RSASP1 to data as given. data must be below the modulus as an integer, or
        // rawSign throws SignatureException.
        return RsaPrimitives.rawSign(key, modulusLength, data, prng);
    }

    /**
     * Checks, in FIPS mode, that a public key used for RSA encryption is a valid RSA public key.
     *
     * @throws SecurityException if it is not
     */
    static void checkFipsPublicKey(RSAPublicKey key) throws SecurityException {
        RsaPrimitives.checkPublicKey(key);
    }

    /**
     * Checks that the algorithm is one of OAEP-PSSDigestAlgorithms (SHA-1, SHA-224, SHA-256,
     * SHA-384, SHA-512).
     *
     * @throws IllegalArgumentException if it is not
     */
    static void checkDigestAlgorithm(AlgorithmID algorithm) throws IllegalArgumentException {
        // A null algorithm fails the same way as an unlisted one.
        if (algorithm != null) {
            for (int i = 0; i < DIGEST_ALGORITHMS.length; i++) {
                if (DIGEST_ALGORITHMS[i].equals(algorithm.getAlgorithm())) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException("Not a digest algorithm of OAEP-PSSDigestAlgorithms: "
                + (algorithm == null ? null : algorithm.getAlgorithm().getID()));
    }

    /**
     * Checks that the algorithm is an allowed RSASSA-PSS hash algorithm.
     *
     * @throws IllegalArgumentException if it is not
     */
    static void checkHashAlgorithm(AlgorithmID algorithm) throws IllegalArgumentException {
        checkDigestAlgorithm(algorithm);
    }

    /**
     * Returns the modulus length of the key in octets.
     *
     * @throws InvalidKeyException if the modulus cannot be read
     */
    static int getModulusSize(RSAKey key) throws InvalidKeyException {
        // Bits are rounded up to octets, so 2047 and 2048 bits both give 256. Any RuntimeException
        // from reading the key, a null modulus included, becomes InvalidKeyException.
        try {
            return (key.getModulus().bitLength() + 7) >>> 3;
        } catch (RuntimeException e) {
            throw new InvalidKeyException("Unable to read the RSA modulus", e);
        }
    }

    private static byte[] hashWithSalt(MessageDigest digest, byte[] mHash, byte[] salt) {
        // The digest object is passed in and shared by encode and verify. reset drops whatever an
        // earlier use left in it.
        digest.reset();
        digest.update(ZEROS);
        digest.update(mHash);
        digest.update(salt);
        return digest.digest();
    }
}
