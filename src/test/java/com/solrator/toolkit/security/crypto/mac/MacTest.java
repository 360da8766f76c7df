package com.solrator.toolkit.security.crypto.mac;

import static org.junit.Assert.assertArrayEquals;

import com.solrator.toolkit.security.provider.TestProviders;

import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Known-answer tests of the toolkit's MACs through the providers.
 */
public class MacTest {

    private static Provider toolkit;

    @BeforeClass
    public static void installProvider() {
        toolkit = TestProviders.entrust();
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    private static byte[] mac(String algorithm, Provider provider, byte[] key, String message) throws Exception {
        Mac mac = Mac.getInstance(algorithm, provider);
        mac.init(new SecretKeySpec(key, "HMAC"));
        return mac.doFinal(message.getBytes("US-ASCII"));
    }

    /** RFC 4231, test cases 1 and 6 (a key longer than the block is hashed first). */
    @Test
    public void hmacSha256() throws Exception {
        // RFC 4231 case 1 uses 20 bytes of 0x0b as the key.
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        assertArrayEquals(hex("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7"),
                mac("HmacSHA256", toolkit, key, "Hi There"));
        // 131 bytes exceed SHA-256's 64-byte block, so the key is first hashed down to 32 bytes.
        byte[] longKey = new byte[131];
        Arrays.fill(longKey, (byte) 0xaa);
        // "HMAC-SHA256" is a second name that must reach the same MAC.
        assertArrayEquals(hex("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54"),
                mac("HMAC-SHA256", toolkit, longKey, "Test Using Larger Than Block-Size Key - Hash Key First"));
    }

    /** RFC 4231, test case 6 again on a MAC that has been used before, as a reused Mac object is. */
    @Test
    public void hmacSha256LongKeyOnReinit() throws Exception {
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        Mac mac = Mac.getInstance("HmacSHA256", toolkit);
        mac.init(new SecretKeySpec(key, "HMAC"));
        // This data is never finished. The next init must drop it along with the old key, or the
        // result would not match the vector.
        mac.update("Hi There".getBytes("US-ASCII"));
        byte[] longKey = new byte[131];
        Arrays.fill(longKey, (byte) 0xaa);
        // The long key has to be hashed again on this init, not taken from the first one.
        mac.init(new SecretKeySpec(longKey, "HMAC"));
        assertArrayEquals(hex("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54"),
                mac.doFinal("Test Using Larger Than Block-Size Key - Hash Key First".getBytes("US-ASCII")));
    }

    /** RFC 2202, HMAC-SHA-1 test case 1, under the name the IAIK provider registers. */
    @Test
    public void hmacSha1ThroughIaik() throws Exception {
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        // 20 bytes of 0x0b over "Hi There", as in RFC 2202 case 1.
        assertArrayEquals(hex("b617318655057264e28bc0b6fb378c8ef146be00"), mac("HMAC/SHA", TestProviders.iaik(), key, "Hi There"));
    }
}
