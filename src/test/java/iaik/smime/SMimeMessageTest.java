package iaik.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrator.toolkit.User;

import iaik.asn1.structures.AlgorithmID;

/**
 * S/MIME messages built with a user's keys (signed as multipart/signed and as opaque
 * application/pkcs7-mime, encrypted, signed and encrypted), written, parsed back through JavaMail
 * (the content handlers registered in META-INF/mailcap), verified and decrypted.
 */
public class SMimeMessageTest {

    /**
     * CRLF line ends, a trailing space and a line holding only "." must all survive writing and
     * parsing, or the signature fails.
     */
    private static final String TEXT = "Meet me at the usual place.\r\nTrailing space here: \r\n.\r\nEnd";
    /**
     * Empty properties, because messages are only written and parsed, never sent.
     */
    private static final Session SESSION = Session.getInstance(new Properties());

    private static User user;

    @BeforeClass
    public static void login() throws Exception {
        user = SMimeTestUser.login();
    }

    @AfterClass
    public static void logout() throws Exception {
        user.logout();
    }

    private static SignedContent signed(boolean implicit) throws Exception {
        // true gives the opaque application/pkcs7-mime form and false gives multipart/signed, as
        // the tests' content-type checks show.
        SignedContent signed = new SignedContent(implicit);
        signed.setText(TEXT);
        signed.addSigner(user.getSigningKey(), user.getVerificationCertificate());
        // The signer's certificate travels in the message; the tests compare verify's result with
        // it.
        signed.setCertificates(new iaik.x509.X509Certificate[] { user.getVerificationCertificate() });
        return signed;
    }

    private static EncryptedContent encrypted(Object content, String type) throws Exception {
        EncryptedContent encrypted = new EncryptedContent();
        encrypted.setContent(content, type);
        encrypted.setSMimeType();
        encrypted.addRecipient(user.getEncryptionCertificate(), AlgorithmID.rsaEncryption);
        return encrypted;
    }

    /** Writes a message with the content, as sent, and reads it back. */
    private static MimeMessage roundTrip(Object content, String type, SMimeContentType headers) throws Exception {
        MimeMessage msg = new MimeMessage(SESSION);
        msg.setSubject("S/MIME test");
        msg.setContent(content, type);
        // The opaque and encrypted forms set their own headers on the message; multipart/signed
        // passes null.
        if (headers != null) {
            headers.setHeaders(msg);
        }
        // Headers are fixed before writing. The message is then parsed fresh from the bytes, as a
        // receiver would see it.
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
    }

    private static String text(Object content) {
        // Compares with LF line ends only, so a CRLF-versus-LF difference after parsing does not
        // count.
        return ((String) content).replace("\r\n", "\n");
    }

    @Test
    public void multipartSignedIsVerified() throws Exception {
        SignedContent sent = signed(false);
        MimeMessage received = roundTrip(sent, sent.getContentType(), null);

        assertTrue(received.getContentType().startsWith("multipart/signed"));
        SignedContent signed = (SignedContent) received.getContent();
        assertEquals(user.getVerificationCertificate(), signed.verify());
        assertEquals(text(TEXT), text(signed.getContent()));
    }

    @Test
    public void opaqueSignedIsVerifiedAndItsSignerValidated() throws Exception {
        SignedContent sent = signed(true);
        MimeMessage received = roundTrip(sent, sent.getContentType(), sent);

        assertTrue(received.getContentType().startsWith("application/pkcs7-mime"));
        SignedContent signed = (SignedContent) received.getContent();
        assertEquals(text(TEXT), text(signed.getContent()));
        // Checks the signer's certificate chain with the user's CertVerifier, not only the
        // signature.
        assertEquals(user.getVerificationCertificate(), signed.verifyAndValidate(0, user.getCertVerifier()));
    }

    @Test
    public void encryptedIsDecryptedByTheRecipient() throws Exception {
        EncryptedContent sent = encrypted(TEXT, "text/plain");
        MimeMessage received = roundTrip(sent, sent.getContentType(), sent);

        EncryptedContent encrypted = (EncryptedContent) received.getContent();
        encrypted.decryptSymmetricKey(user);
        assertEquals(text(TEXT), text(encrypted.getContent()));
    }

    @Test
    public void signedAndEncryptedIsDecryptedAndVerified() throws Exception {
        SignedContent signed = signed(false);
        // The signed content becomes the inner content of the encryption, under its own content
        // type.
        EncryptedContent sent = encrypted(signed, signed.getContentType());
        MimeMessage received = roundTrip(sent, sent.getContentType(), sent);

        EncryptedContent encrypted = (EncryptedContent) received.getContent();
        encrypted.decryptSymmetricKey(user);
        // After decryption the content is the inner SignedContent, which still has to be verified.
        SignedContent inner = (SignedContent) encrypted.getContent();
        assertEquals(user.getVerificationCertificate(), inner.verify());
        assertEquals(text(TEXT), text(inner.getContent()));
    }

    @Test
    public void messageAlteredAfterSigningFailsVerify() throws Exception {
        SignedContent sent = signed(false);
        MimeMessage msg = new MimeMessage(SESSION);
        msg.setContent(sent, sent.getContentType());
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        // ISO-8859-1 maps each byte to one char and back, so only the replaced words change in the
        // bytes.
        String altered = out.toString("ISO-8859-1").replace("usual place", "other place");

        MimeMessage received = new MimeMessage(SESSION,
            new ByteArrayInputStream(altered.getBytes(StandardCharsets.ISO_8859_1)));
        SignedContent signed = (SignedContent) received.getContent();
        try {
            signed.verify();
            fail("an altered message verified");
        } catch (SignatureException expected) {
        }
    }
}
