package com.solrator.toolkit.security.crypto.digest;

import static org.junit.Assert.assertArrayEquals;

import com.solrator.toolkit.security.provider.TestProviders;

import java.security.MessageDigest;
import java.security.Provider;
import java.util.HexFormat;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Known-answer tests of the toolkit's message digests through the toolkit provider.
 */
public class DigestTest {

    private static Provider provider;

    @BeforeClass
    public static void installProvider() {
        provider = TestProviders.entrust();
    }

    private static byte[] digest(String algorithm, String message) throws Exception {
        // US-ASCII fixes the message bytes whatever the platform charset is.
        return MessageDigest.getInstance(algorithm, provider).digest(message.getBytes("US-ASCII"));
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    /** FIPS 180-4 examples (NIST): the one-block message "abc". */
    @Test
    public void sha() throws Exception {
        assertArrayEquals(hex("a9993e364706816aba3e25717850c26c9cd0d89d"), digest("SHA-1", "abc"));
        // "SHA256" without the hyphen must resolve to the same digest.
        assertArrayEquals(hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), digest("SHA256", "abc"));
        assertArrayEquals(hex("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"), digest("SHA-512", "abc"));
    }

    /** The RIPEMD-160 paper (Dobbertin, Bosselaers, Preneel), test values for "a" and "abc". */
    @Test
    public void ripemd160() throws Exception {
        assertArrayEquals(hex("0bdc9d2d256b3ee9daae347be6f4dc835a467ffe"), digest("RIPEMD-160", "a"));
        // "RIPEMD160" without the hyphen must resolve as well.
        assertArrayEquals(hex("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc"), digest("RIPEMD160", "abc"));
    }

    /** The SSL 3 digest is the MD5 digest (RFC 1321 test suite) followed by the SHA-1 digest. */
    @Test
    public void ssl3ShaMd5() throws Exception {
        // 16 bytes of MD5 come first, then 20 of SHA-1, 36 in all.
        assertArrayEquals(hex("900150983cd24fb0d6963f7d28e17f72 a9993e364706816aba3e25717850c26c9cd0d89d"),
                digest("SSL3-SHAMD5", "abc"));
    }
}
