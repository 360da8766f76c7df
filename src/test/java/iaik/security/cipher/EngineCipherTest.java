package iaik.security.cipher;

import static org.junit.Assert.assertArrayEquals;

import com.solrator.toolkit.security.provider.TestProviders;

import java.security.Provider;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Known-answer tests of the ciphers of this package, as the providers register them.
 */
public class EngineCipherTest {

    private static Provider toolkit;
    private static Provider iaik;

    @BeforeClass
    public static void installProviders() {
        toolkit = TestProviders.entrust();
        iaik = TestProviders.iaik();
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    /** RFC 2268, section 5: effective key bits from the RC2ParameterSpec. */
    @Test
    public void rc2() throws Exception {
        Cipher cipher = Cipher.getInstance("RC2/ECB/NoPadding", toolkit);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("88bca90e90875a7f0f79c384627bafb2"), "RC2"), new RC2ParameterSpec(128));
        assertArrayEquals(hex("2269552ab0f85ca6"), cipher.doFinal(new byte[8]));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("ffffffffffffffff"), "RC2"), new RC2ParameterSpec(64));
        assertArrayEquals(hex("278b27e42e2f0d49"), cipher.doFinal(hex("ffffffffffffffff")));
    }

    /** RFC 6229, keystream at offset 0 for the 40-bit key; doFinal starts the keystream again. */
    @Test
    public void rc4() throws Exception {
        Cipher cipher = Cipher.getInstance("RC4", toolkit);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("0102030405"), "RC4"));
        byte[] keystream = hex("b2396305f03dc027ccc3524a0a1118a8");
        assertArrayEquals(keystream, cipher.doFinal(new byte[16]));
        assertArrayEquals(keystream, cipher.doFinal(new byte[16]));
    }

    /** Lai's IDEA test vector through the IAIK provider's engine, and a CBC round trip with its IV. */
    @Test
    public void ideaThroughIaik() throws Exception {
        SecretKeySpec key = new SecretKeySpec(hex("00010002000300040005000600070008"), "IDEA");
        Cipher cipher = Cipher.getInstance("IDEA/ECB/NoPadding", iaik);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(hex("11FBED2B01986DE5"), cipher.doFinal(hex("0000000100020003")));
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(hex("0000000100020003"), cipher.doFinal(hex("11FBED2B01986DE5")));

        Cipher cbc = Cipher.getInstance("IDEA/CBC/PKCS5Padding", iaik);
        cbc.init(Cipher.ENCRYPT_MODE, key);
        byte[] message = "seventeen letters".getBytes("US-ASCII");
        byte[] sealed = cbc.doFinal(message);
        cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cbc.getIV()));
        assertArrayEquals(message, cbc.doFinal(sealed));
    }

    /**
     * PKCS#12 password-based 3DES (RFC 7292, key and IV from the PKCS#12 key generators): what the
     * IAIK provider encrypts, Bouncy Castle decrypts with the same password, salt and count.
     */
    @Test
    public void pbeWithSha1And3DesAsPkcs12() throws Exception {
        PBEParameterSpec params = new PBEParameterSpec(hex("0102030405060708"), 2048);
        Cipher cipher = Cipher.getInstance("PbeWithSHAAnd3_KeyTripleDES_CBC", iaik);
        cipher.init(Cipher.ENCRYPT_MODE, new PBEKeyBMP("pass word".toCharArray()), params);
        byte[] message = "seventeen letters".getBytes("US-ASCII");
        byte[] sealed = cipher.doFinal(message);

        Provider bcProvider = new BouncyCastleProvider();
        Cipher bc = Cipher.getInstance("PBEWithSHAAnd3-KeyTripleDES-CBC", bcProvider);
        bc.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHAAnd3-KeyTripleDES-CBC", bcProvider)
            .generateSecret(new PBEKeySpec("pass word".toCharArray())), params);
        assertArrayEquals(message, bc.doFinal(sealed));
    }
}
