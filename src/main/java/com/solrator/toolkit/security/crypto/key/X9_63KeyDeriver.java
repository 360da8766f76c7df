package com.solrator.toolkit.security.crypto.key;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The key derivation function of ANSI X9.63 (also SEC 1, section 3.6.1): the key is the
 * concatenation of Hash(Z || counter || SharedInfo) for counter = 1, 2, ... as a 32-bit big-endian
 * number, cut to the requested length.
 */
public final class X9_63KeyDeriver {

    private X9_63KeyDeriver() {
    }

    /**
     * Derives key material with SHA-1.
     *
     * @param sharedSecret the shared secret Z
     * @param sharedInfo optional shared information, or null
     * @param keyLength the number of bytes to derive
     * @return the derived bytes
     */
    public static byte[] deriveUsingSHA1(byte[] sharedSecret, byte[] sharedInfo, int keyLength) {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available: " + e.getMessage());
        }
        // A zero keyLength returns an empty array without hashing; a negative one fails here with
        // NegativeArraySizeException.
        byte[] key = new byte[keyLength];
        int done = 0;
        // Each counter value yields one 20-byte SHA-1 block: 50 bytes take counters 1 to 3, and
        // the third keeps only its first 10 bytes.
        for (int counter = 1; done < keyLength; counter++) {
            sha1.update(sharedSecret);
            sha1.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8),
                    (byte) counter });
            if (sharedInfo != null) {
                sha1.update(sharedInfo);
            }
            // digest() also resets the digest, so the next counter starts from an empty hash.
            byte[] block = sha1.digest();
            int n = Math.min(block.length, keyLength - done);
            System.arraycopy(block, 0, key, done, n);
            done += n;
        }
        return key;
    }
}
