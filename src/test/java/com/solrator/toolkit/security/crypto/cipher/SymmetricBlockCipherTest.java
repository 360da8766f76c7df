package com.solrator.toolkit.security.crypto.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.security.provider.TestProviders;

import java.security.InvalidKeyException;
import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Known-answer tests of the toolkit's software block ciphers through the toolkit provider.
 */
public class SymmetricBlockCipherTest {

    private static Provider provider;

    @BeforeClass
    public static void installProvider() {
        provider = TestProviders.entrust();
    }

    private static byte[] hex(String s) {
        // Spaces are dropped, so vectors can be written grouped in blocks.
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    private static byte[] run(String transformation, int mode, SecretKeySpec key, byte[] iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, provider);
        // A null iv means no parameters, as ECB takes.
        if (iv == null)
            cipher.init(mode, key);
        else
            cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    /** FIPS 197, C.1 and C.3. */
    @Test
    public void aesEcb() throws Exception {
        SecretKeySpec key128 = new SecretKeySpec(hex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
        SecretKeySpec key256 = new SecretKeySpec(hex("000819304d06603ce44daf5fc05ed62e689b1ee62bc7f7831c7e8cec6557a7c0"), "AES");
        byte[] plain = hex("00112233445566778899aabbccddeeff");
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), run("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key128, null, plain));
        assertArrayEquals(hex("8ea2b7ca516745bfeafc49904b496089"), run("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key256, null, plain));
        assertArrayEquals(plain, run("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, key256, null, hex("8ea2b7ca516745bfeafc49904b496089")));
    }

    /** NIST SP 800-38A, F.2.1, then one block of PKCS#5 padding; decrypted in pieces. */
    @Test
    public void aesCbcPkcs5() throws Exception {
        SecretKeySpec key = new SecretKeySpec(hex("2b3f4c92420bce57e3989dce43c2c7c5"), "AES");
        byte[] iv = hex("009e604a6e419cd6a010ed980eea3d8a");
        byte[] plain = hex("6bc1bee22e409f96e93d7e117393172a ae2d8a571e03ac9c9eb76fac45af8e51");
        byte[] cipherText = run("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, plain);
        // 32 bytes of plaintext plus a full padding block gives 48. PKCS#5 pads even when the
        // input is block-aligned.
        assertEquals(48, cipherText.length);
        // Only the first 32 bytes are in the NIST vector. The last block is the encrypted padding.
        assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d 5086cb9b507219ee95db113a917678b2"), Arrays.copyOf(cipherText, 32));

        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // 20 is not a block boundary (16 + 4). The cipher must hold the remainder, and a last
        // block for unpadding, until doFinal. The returned pieces may be of any split, so they are
        // joined before comparing (20 + 28 = 48).
        byte[] first = decrypt.update(cipherText, 0, 20);
        byte[] rest = decrypt.doFinal(cipherText, 20, 28);
        byte[] joined = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, joined, first.length, rest.length);
        assertArrayEquals(plain, joined);

        // A wrong last byte breaks the padding.
        cipherText[47] ^= 1;
        try {
            run("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, iv, cipherText);
            fail("bad padding accepted");
        } catch (javax.crypto.BadPaddingException expected) {
        }
    }

    /** The GCM test case 2 of McGrew and Viega (the GCM specification); a changed tag is refused. */
    @Test
    public void aesGcm() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, new byte[12]));
        // The result holds 16 bytes of ciphertext followed by the 16-byte (128-bit) tag.
        byte[] sealed = cipher.doFinal(new byte[16]);
        assertArrayEquals(hex("0388dace60b6a392f328c2b971b2fe78 ab6e47d42cec13bdf53a67b21257bddf"), sealed);

        // Each doFinal ends the operation, so the cipher is initialised again for every
        // decryption.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, new byte[12]));
        assertArrayEquals(new byte[16], cipher.doFinal(sealed));
        // Byte 31 is the last byte of the tag.
        sealed[31] ^= 1;
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, new byte[12]));
        try {
            cipher.doFinal(sealed);
            fail("changed tag accepted");
        } catch (AEADBadTagException expected) {
        }
    }

    /** Padding names are matched alike under a Turkish default locale, where 'i' upper-cases to a dotted capital I. */
    @Test
    public void paddingNameUnderATurkishLocale() throws Exception {
        Locale saved = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally for the tests that follow.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            SecretKeySpec key = new SecretKeySpec(hex("2b3f4c92420bce57e3989dce43c2c7c5"), "AES");
            // This is the first block of the CBC vector above, so only the lookup of the padding
            // name differs.
            assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d"), run("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key,
                    hex("009e604a6e419cd6a010ed980eea3d8a"), hex("6bc1bee22e409f96e93d7e117393172a")));
        } finally {
            Locale.setDefault(saved);
        }
    }

    /** NIST SP 800-67 Rev. 1, appendix B (three-key Triple DES, ECB). */
    @Test
    public void desEde() throws Exception {
        SecretKeySpec key = new SecretKeySpec(hex("0123456789ABCDEF 23456789ABCDEF01 456789ABCDEF0123"), "DESede");
        // The spelling is part of the known answer. It is 24 ASCII bytes, exactly three DES
        // blocks, as NoPadding needs.
        byte[] plain = "The qufck brown fox jump".getBytes("US-ASCII");
        byte[] expected = hex("A826FD8CE53B855F CCE21C8112256FE6 68D5C05DD9B6B900");
        assertArrayEquals(expected, run("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, plain));
        assertArrayEquals(plain, run("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, key, null, expected));
    }

    /** RFC 2144, B.1: 128-, 80- and 40-bit keys (16 and 12 rounds). */
    @Test
    public void cast128() throws Exception {
        byte[] plain = hex("0123456789ABCDEF");
        assertArrayEquals(hex("238B4FE5847E44B2"), run("CAST128/ECB/NoPadding", Cipher.ENCRYPT_MODE,
                new SecretKeySpec(hex("0123456712345678234567893456789A"), "CAST128"), null, plain));
        // CAST5 is another name for the same cipher. 10 bytes make an 80-bit key.
        assertArrayEquals(hex("EB6A711A2C02271B"), run("CAST5/ECB/NoPadding", Cipher.ENCRYPT_MODE,
                new SecretKeySpec(hex("01234567123456782345"), "CAST128"), null, plain));
        // 5 bytes make a 40-bit key, checked here by decryption.
        assertArrayEquals(plain, run("CAST128/ECB/NoPadding", Cipher.DECRYPT_MODE,
                new SecretKeySpec(hex("0123456712"), "CAST128"), null, hex("7A4F46679F6A03DD")));
    }

    /** The test vector of Lai's IDEA description; decryption uses the inverted key schedule. */
    @Test
    public void idea() throws Exception {
        SecretKeySpec key = new SecretKeySpec(hex("00010002000300040005000600070008"), "IDEA");
        assertArrayEquals(hex("11FBED2B01986DE5"), run("IDEA/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, hex("0000000100020003")));
        assertArrayEquals(hex("0000000100020003"), run("IDEA/ECB/NoPadding", Cipher.DECRYPT_MODE, key, null, hex("11FBED2B01986DE5")));
    }

    /** Keys of a size the cipher does not take are refused. */
    @Test
    public void wrongKeySizeRefused() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        try {
            // 15 bytes are 120 bits. AES takes only 16-, 24- or 32-byte keys.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[15], "AES"));
            fail("120-bit AES key accepted");
        } catch (InvalidKeyException expected) {
        }
        try {
            // 8 bytes are 64 bits. IDEA takes only 128-bit keys.
            Cipher.getInstance("IDEA", provider).init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "IDEA"));
            fail("64-bit IDEA key accepted");
        } catch (InvalidKeyException expected) {
        }
    }
}
