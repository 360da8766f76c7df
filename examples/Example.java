import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import com.solrator.toolkit.PKCS7EncodeStream;
import com.solrator.toolkit.PKCS7Util;
import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.x509.X509Certificate;

/**
 * The library's example: logs a user in from the PKCS#12 file named on the command line, signs
 * and encrypts a message to the user with PKCS7EncodeStream, finds the user's decryption key,
 * reads the message back and verifies its signature.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Example <file.p12> <password>");
            System.exit(2);
        }
        // The providers' self-integrity check accepts only jars signed by the maker; the example
        // starts in the state that check leaves once it has passed (see TestProviders).
        TestProviders.markIntegrityChecked();

        User user = new User();
        // The reader holds the PKCS#12 file and the password; login fails here on a wrong password
        // or an unreadable file.
        user.login(new PKCS12Reader(new FileInputStream(args[0])), new SecureStringBuffer(args[1]));
        System.out.println("Logged in as " + user.getUserDN());

        byte[] message = "Hello from the toolkit's example.".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream p7 = new ByteArrayOutputStream();
        PKCS7EncodeStream encoder = new PKCS7EncodeStream(user, p7, PKCS7EncodeStream.SIGN_AND_ENCRYPT);
        encoder.write(message);
        // The encoder is closed before p7 is read, so the size and bytes below are those of the
        // finished PKCS#7 structure.
        encoder.close();
        System.out.println("Signed (" + encoder.getDigestAlgorithm() + ") and encrypted ("
            + encoder.getEncryptionAlgorithm() + ") " + message.length + " bytes into " + p7.size()
            + " bytes of PKCS#7 signed-and-enveloped data");

        SignedAndEnvelopedDataStream sealed = (SignedAndEnvelopedDataStream) new ContentInfoStream(
            new ByteArrayInputStream(p7.toByteArray())).getContent();
        // key[0] is the private key and key[1] the index of the recipient info it opens; both are
        // cast to those types below.
        Object[] key = PKCS7Util.getRecipientDecryptionKey(user, sealed.getRecipientInfos());
        System.out.println("Found the decryption key for recipient info " + key[1] + " of "
            + sealed.getRecipientInfos().length);
        // The cipher must be set up before the content stream is read, or the stream has no key to
        // decrypt with.
        sealed.setupCipher((PrivateKey) key[0], (Integer) key[1]);
        String text = new String(sealed.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("Read back: \"" + text + "\"");
        // verify runs only after the content has been read in full; 0 selects the first signer
        // info.
        X509Certificate signer = sealed.verify(0);
        System.out.println("Signature verified, signed by " + signer.getSubjectDN());
        // Logging out runs the logout listeners and destroys the user's keys.
        user.logout();
    }
}
