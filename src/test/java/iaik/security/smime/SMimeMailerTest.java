package iaik.security.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

import com.solrator.toolkit.x509.TestPki;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.smime.SMimeMailFixture;
import iaik.x509.X509Certificate;

/**
 * The PKCS#7 SMimeMailer sends an encrypted message to an SMTP server (GreenMail on loopback),
 * naming its sender and recipient by (address, name); the recipient decrypts the message
 * received with the PKCS#7 EncryptedContent.
 */
public class SMimeMailerTest extends SMimeMailFixture {

    @Test
    public void encryptedMailIsReceivedAndDecrypted() throws Exception {
        X509Certificate cert = user.getEncryptionCertificate();
        SMimeMailer mailer = new SMimeMailer("127.0.0.1:" + smtp.getSmtp().getPort(), SMimeMailer.ENCRYPTED);
        mailer.setFrom("alice@example.test", "Alice", cert, AlgorithmID.rsaEncryption);
        mailer.addTo("bob@example.test", "Bob", cert, AlgorithmID.rsaEncryption);
        mailer.setEncryption(AlgorithmID.des_EDE3_CBC, 0);
        mailer.setText("The figures are up.");
        assertTrue(mailer.sendMail());

        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage received = smtp.getReceivedMessages()[0];
        InternetAddress from = (InternetAddress) received.getFrom()[0];
        assertEquals("alice@example.test", from.getAddress());
        assertEquals("Alice", from.getPersonal());
        assertEquals("bob@example.test", ((InternetAddress) received.getAllRecipients()[0]).getAddress());

        EncryptedContent encrypted = new EncryptedContent(received.getDataHandler().getDataSource());
        encrypted.decryptSymmetricKey(user);
        assertEquals("The figures are up.", ((String) encrypted.getContent()).trim());
    }

    @Test
    public void ecSignerSignsWithSha256AndIsVerifiedByBouncyCastle() throws Exception {
        TestPki signer = TestPki.root("CN=Signer,O=Example,C=US");
        SMimeSigned signed = new SMimeSigned(new ByteArrayInputStream(
            "The figures are up.".getBytes(StandardCharsets.US_ASCII)), SMimeSigned.IMPLICIT);
        signed.setCertificates(new X509Certificate[] { signer.cert });
        signed.addSigner(signer.key, new IssuerAndSerialNumber(signer.cert));

        SignerInformation read = new CMSSignedData(signed.toByteArray()).getSignerInfos().getSigners()
            .iterator().next();
        assertEquals(AlgorithmID.sha256.getAlgorithm().getID(), read.getDigestAlgOID());
        assertTrue(read.verify(new JcaSimpleSignerInfoVerifierBuilder().build(
            new X509CertificateHolder(signer.cert.getEncoded()))));
    }
}
