package com.solrator.toolkit.security.crypto.elgamal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solrator.toolkit.security.provider.TestProviders;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.Test;

/**
 * ElGamal through the provider, with a key pair of its ElGamal key pair generator.
 */
public class ElGamalCipherTest {

    @Test
    public void roundTripOnlyWithTheMatchingKey() throws Exception {
        Provider provider = TestProviders.entrust();
        // 2048 bits take the JDK's predefined group, so no group is generated here.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ElGamal", provider);
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The second pair comes from the same generator and so shares the group, which keeps the
        // ciphertext in range for its key.
        KeyPair otherKeys = generator.generateKeyPair();
        byte[] message = "a session key".getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("ElGamal", provider);

        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        byte[] ciphertext = cipher.doFinal(message);
        // A 2048-bit modulus is 256 bytes. The ciphertext holds two values of that width: 2 * 256
        // = 512.
        assertEquals(2 * 256, ciphertext.length);
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertArrayEquals(message, cipher.doFinal(ciphertext));

        cipher.init(Cipher.DECRYPT_MODE, otherKeys.getPrivate());
        try {
            // Either outcome passes: a BadPaddingException, or bytes that differ from the message.
            assertFalse(Arrays.equals(message, cipher.doFinal(ciphertext)));
        } catch (BadPaddingException expected) {
        }
    }
}
