package iaik.security.cipher;

import static org.junit.Assert.assertArrayEquals;

import iaik.utils.CryptoUtils;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/**
 * The mode engines of this package against the JDK's DES in the same mode, key and IV.
 */
public class CipherModesTest {

    private static final SecretKeySpec KEY = new SecretKeySpec(HexFormat.of().parseHex("0123456789abcdef"), "DES");
    private static final IvParameterSpec IV = new IvParameterSpec(HexFormat.of().parseHex("1234567890abcdef"));
    /** Two equal blocks, so a mode without proper chaining shows a repeated block. */
    private static final byte[] PLAIN = "Now is tNow is t".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    private static byte[] jdk(String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, IV);
        return cipher.doFinal(PLAIN);
    }

    /** A word cipher whose block function is DES. */
    static final class WordDes extends IntBlockCipher {
        private final DESEngine des = new DESEngine();
        private final byte[] bytes = new byte[8];

        WordDes() {
            super("DES", 1);
        }

        @Override
        void expandKey(int direction, byte[] key) {
            des.init(direction == Cipher.ENCRYPT_MODE, new KeyParameter(key.clone()));
        }

        private void run() {
            CryptoUtils.spreadIntsToBytes(state, 0, bytes, 0, 2);
            des.processBlock(bytes, 0, bytes, 0);
            CryptoUtils.squashBytesToInts(bytes, 0, state, 0, 2);
        }

        @Override
        void encryptBlock() {
            run();
        }

        @Override
        void decryptBlock() {
            run();
        }
    }

    /** Encrypts the two blocks one at a time in mode 2, which is CBC. */
    private static byte[] cbc(CipherEngine engine) throws Exception {
        engine.configure(2, 0);
        engine.init(Cipher.ENCRYPT_MODE, KEY, IV, null);
        byte[] out = new byte[16];
        engine.encrypt(PLAIN, 0, 8, out, 0);
        engine.encrypt(PLAIN, 8, 8, out, 8);
        return out;
    }

    @Test
    public void feedbackModeCipherEncryptsCbc() throws Exception {
        assertArrayEquals(jdk("DES/CBC/NoPadding"), cbc(new FeedbackModeCipher(new m())));
    }

    /** The encrypt path of a word cipher in CBC mode gives CBC ciphertext. */
    @Test
    public void intBlockCipherEncryptsCbc() throws Exception {
        assertArrayEquals(jdk("DES/CBC/NoPadding"), cbc(new WordDes()));
    }

    /** CFB decryption with one array for input and output. */
    @Test
    public void cfbDecryptsInPlace() throws Exception {
        CfbMode cfb = new CfbMode(new m());
        cfb.configure(4, -1);
        cfb.init(Cipher.DECRYPT_MODE, KEY, IV, null);
        byte[] buffer = jdk("DES/CFB/NoPadding");
        cfb.decrypt(buffer, 0, buffer.length, buffer, 0);
        assertArrayEquals(PLAIN, buffer);
    }

    /** PCBC encryption and decryption with one array for input and output. */
    @Test
    public void pcbcWorksInPlace() throws Exception {
        byte[] buffer = PLAIN.clone();
        PcbcMode pcbc = new PcbcMode(new m());
        pcbc.configure(5, 0);
        pcbc.init(Cipher.ENCRYPT_MODE, KEY, IV, null);
        pcbc.encrypt(buffer, 0, 8, buffer, 0);
        pcbc.encrypt(buffer, 8, 8, buffer, 8);
        assertArrayEquals(jdk("DES/PCBC/NoPadding"), buffer);
        pcbc.init(Cipher.DECRYPT_MODE, KEY, IV, null);
        pcbc.decrypt(buffer, 0, 8, buffer, 0);
        pcbc.decrypt(buffer, 8, 8, buffer, 8);
        assertArrayEquals(PLAIN, buffer);
    }
}
