package com.solrator.toolkit.util;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class ExtendedHasherTest {

    /** Block i: SHA-1 applied 'iterations' times, first to input || i (4 bytes, big-endian). */
    static byte[] block(byte[] input, int i, int iterations) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(input);
        sha1.update(new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i });
        byte[] t = sha1.digest();
        for (int k = 1; k < iterations; k++) {
            t = sha1.digest(t);
        }
        return t;
    }

    @Test
    public void stretchesAndContinuesTheOutput() throws Exception {
        byte[] input = "secretSALT".getBytes("US-ASCII");
        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(input);
        // a 24-byte key takes block 0 and 4 bytes of block 1; the IV then starts at block 2
        byte[] key = hasher.getOutput(24, 3);
        byte[] iv = hasher.getOutput(8, 3);

        byte[] expectedKey = new byte[24];
        System.arraycopy(block(input, 0, 3), 0, expectedKey, 0, 20);
        System.arraycopy(block(input, 1, 3), 0, expectedKey, 20, 4);
        assertArrayEquals(expectedKey, key);
        assertArrayEquals(Arrays.copyOf(block(input, 2, 3), 8), iv);

        hasher.setInput(input);
        assertArrayEquals("setInput starts again", expectedKey, hasher.getOutput(24, 3));
        hasher.wipe();
        try {
            hasher.getOutput(8, 1);
            fail("no output after wipe");
        } catch (IllegalStateException expected) {
        }
    }
}
