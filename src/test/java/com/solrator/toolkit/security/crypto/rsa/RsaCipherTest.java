package com.solrator.toolkit.security.crypto.rsa;

import static org.junit.Assert.*;

import com.solrator.toolkit.security.provider.TestProviders;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.Test;

/**
 * RSA-OAEP through the provider, checked against the JDK's OAEP with SHA-1 and MGF1.
 */
public class RsaCipherTest {

    @Test
    public void oaepBothWays() throws Exception {
        Provider provider = TestProviders.entrust();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        byte[] message = "a session key".getBytes("UTF-8");
        Cipher ours = Cipher.getInstance("RSA-OAEP", provider);
        Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "SunJCE");

        ours.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        byte[] ciphertext = ours.doFinal(message);
        jdk.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertArrayEquals(message, jdk.doFinal(ciphertext));

        jdk.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        ciphertext = jdk.doFinal(message);
        ours.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertArrayEquals(message, ours.doFinal(ciphertext));

        ciphertext[ciphertext.length - 1] ^= 0x01;
        try {
            ours.doFinal(ciphertext);
            fail("a tampered OAEP ciphertext must not decrypt");
        } catch (BadPaddingException expected) {
        }
    }

    /** A 1023-bit modulus takes 128 bytes, and the output size says so. */
    @Test
    public void outputSizeOfAnOddLengthModulus() throws Exception {
        Provider provider = TestProviders.entrust();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(1023);
        KeyPair keys = generator.generateKeyPair();
        byte[] message = "a session key".getBytes("UTF-8");
        Cipher ours = Cipher.getInstance("RSA", provider);
        ours.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        byte[] ciphertext = new byte[ours.getOutputSize(message.length)];
        assertEquals(128, ours.doFinal(message, 0, message.length, ciphertext));

        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertArrayEquals(message, jdk.doFinal(ciphertext));
    }
}
