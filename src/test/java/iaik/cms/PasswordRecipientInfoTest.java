package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.PasswordRecipient;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.DerInputStream;
import iaik.security.spec.PBKDF2KeyAndParameterSpec;

/**
 * A CMS message for a password recipient (RFC 3211), made with Bouncy Castle, is decrypted with the
 * password through EnvelopedDataStream and PasswordRecipientInfo, whose key-encryption key the
 * registered key generator "PBKDF2WithParameter" derives; a wrong password is refused.
 */
public class PasswordRecipientInfoTest {

    private static final byte[] MESSAGE = "For the holder of the password.".getBytes(StandardCharsets.US_ASCII);

    /**
     * A fixed 16-byte salt, 1000 iterations and UTF-8 conversion of the password. The decrypting
     * side must derive the same key-encryption key from these. The Bouncy Castle provider is
     * passed as an object rather than registered.
     */
    static byte[] encrypt(char[] password) throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES128_CBC, password)
            .setProvider(new BouncyCastleProvider()).setSaltAndIterationCount(new byte[16], 1000)
            .setPasswordConversionScheme(PasswordRecipient.PKCS5_SCHEME2_UTF8));
        return gen.generate(new CMSProcessableByteArray(MESSAGE),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(new BouncyCastleProvider()).build())
            .getEncoded();
    }

    static byte[] decrypt(byte[] message, String password) throws Exception {
        DerInputStream seq = new DerInputStream(new ByteArrayInputStream(message)).readSequence();
        // The ContentInfo OID is skipped unchecked; the [0] element after it holds the
        // EnvelopedData.
        seq.readObjectID();
        EnvelopedDataStream enveloped = new EnvelopedDataStream(seq.readContextSpecific());
        // Index 0 is the only RecipientInfo, the password recipient.
        enveloped.setupCipher(new SecureStringBuffer(password), 0);
        return enveloped.getInputStream().readAllBytes();
    }

    @Test
    public void theHolderOfThePasswordDecrypts() throws Exception {
        // Installs the toolkit's test provider before the login-time providers.
        TestCerts.providers();
        // the toolkit's providers first, as after a login
        com.solrator.toolkit.security.provider.Initializer.getInstance().setProviders();
        byte[] message = encrypt("the password".toCharArray());
        assertArrayEquals(MESSAGE, decrypt(message, "the password"));
        try {
            decrypt(message, "another password");
            fail("a wrong password decrypted the message");
        } catch (CMSException expected) {
        }
    }

    /** Made with the password and the default wrap algorithm, the key is unwrapped with the password. */
    @Test
    public void aKeyWrappedWithThePasswordAndDefaultWrapAlgorithmIsUnwrapped() throws Exception {
        TestCerts.providers();
        com.solrator.toolkit.security.provider.Initializer.getInstance().setProviders();
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128);
        SecretKey cek = aes.generateKey();
        // The password goes both to the info and to the PBKDF2 spec. The null arguments leave
        // those parameters to the defaults the test name refers to.
        PasswordRecipientInfo info = new PasswordRecipientInfo(new SecureStringBuffer("the password"), null,
            new PBKDF2KeyAndParameterSpec(new SecureStringBuffer("the password")), null, null);
        info.encryptKey(cek);
        // Rebuilt from its ASN.1 form, so decryptKey has only the encoded parameters and the
        // password.
        PasswordRecipientInfo read = new PasswordRecipientInfo(info.toASN1Object());
        assertArrayEquals(cek.getEncoded(), read.decryptKey(new SecureStringBuffer("the password"), "AES")
            .getEncoded());
    }
}
