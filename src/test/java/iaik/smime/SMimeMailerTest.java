package iaik.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

/**
 * SMimeMailer sends an encrypted message to an SMTP server (GreenMail on loopback); the message
 * received is parsed through JavaMail and decrypted by the recipient.
 */
public class SMimeMailerTest extends SMimeMailFixture {

    @Test
    public void encryptedMailIsReceivedAndDecrypted() throws Exception {
        X509Certificate cert = user.getEncryptionCertificate();
        SMimeMailer mailer = new SMimeMailer("127.0.0.1:" + smtp.getSmtp().getPort(), SMimeMailer.ENCRYPTED);
        // Name first, then address; the received From is checked for the name "Alice".
        mailer.setFrom("Alice", "alice@example.test", cert, AlgorithmID.rsaEncryption);
        // The sender is also the recipient, so the logged-in user can decrypt.
        mailer.addTo("Alice", "alice@example.test", cert, AlgorithmID.rsaEncryption);
        mailer.setEncryption(AlgorithmID.aes_128_CBC, 128);
        // A whole header line. It is checked as the subject of the decrypted inner message.
        mailer.addAdditionalField("Subject: Quarterly figures");
        mailer.setText("The figures are up.");
        assertTrue(mailer.sendMail());

        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage received = smtp.getReceivedMessages()[0];
        assertEquals("Alice", ((InternetAddress) received.getFrom()[0]).getPersonal());
        // JavaMail parses the received content directly into EncryptedContent.
        EncryptedContent encrypted = (EncryptedContent) received.getContent();
        encrypted.decryptSymmetricKey(user);
        assertEquals("The figures are up.", ((String) encrypted.getContent()).trim());
        assertEquals("Quarterly figures", encrypted.message.getSubject());
    }

    /** The Date header's zone: sign, hours and minutes of a zone west of UTC with half an hour. */
    @Test
    public void theDateHeaderCarriesTheZoneOffset() {
        TimeZone zone = TimeZone.getDefault();
        // St. John's is UTC-3:30 in January. 1 Jan 1970 00:00 UTC is therefore 31 Dec 1969 20:30
        // local time, written as "-0330".
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        try {
            SMimeMailer mailer = new SMimeMailer("127.0.0.1", SMimeMailer.ENCRYPTED);
            mailer.addDate(new Date(0));
            // addDate appends its header as the last additional field.
            String field = (String) mailer.additionalFields.lastElement();
            assertTrue(field, field.endsWith(" 1969 20:30:00 -0330"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Day and month are named in English whatever the default locale, and summer time counts. */
    @Test
    public void theDateHeaderIsInEnglishWithTheSummerTimeOffset() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // Under a German locale the names would be "Mi" and "Juli"; the header must still say
        // "Wed" and "Jul".
        Locale.setDefault(Locale.GERMANY);
        try {
            SMimeMailer mailer = new SMimeMailer("127.0.0.1", SMimeMailer.ENCRYPTED);
            mailer.addDate(new Date(1593561600000L)); // 1 July 2020, 00:00 UTC
            // Berlin is on summer time (UTC+2) in July, so 00:00 UTC is 02:00 local time with
            // "+0200".
            assertEquals("Date: Wed, 1 Jul 2020 02:00:00 +0200", mailer.additionalFields.lastElement());
        } finally {
            // Restores the JVM-wide defaults that other tests rely on.
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }
}
