package com.solrator.toolkit.credentials;

import static org.junit.Assert.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;

import hosts.CertificateAuthority;

import iaik.x509.X509Certificate;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Creating, recovering and updating a user's digital identity through the CA stand-in over the
 * direct TCP transport.
 */
public class CredentialCreatorTest {

    private static final String DN = "CN=Alice,O=Test";

    private CertificateAuthority ca;

    private ManagerTransport transport;

    private File dir;

    @Before
    public void startCa() throws Exception {
        TestProviders.entrust();
        ca = CertificateAuthority.withNewKey("CN=Test CA,O=Test");
        // The reference number and authorization code the CA accepts for DN.
        ca.addUser("31415926", "ABCD-EFGH-IJKL", DN);
        // With port 0 the CA listens on a free port, and start returns its number for the
        // transport.
        transport = new ManagerTransport("127.0.0.1", ca.start(0));
        dir = Files.createTempDirectory("cmp").toFile();
    }

    @After
    public void stopCa() throws Exception {
        ca.stop();
    }

    private static SecureStringBuffer pw(String s) {
        return new SecureStringBuffer(s);
    }

    private static AuthorizationCode code(String s) throws Exception {
        return new AuthorizationCode(pw(s));
    }

    private User user(String epf) {
        User u = new User();
        // Only the manager transport is given; the first connection stays null.
        u.setConnections(null, transport);
        u.setCredentialWriter(new FilenameProfileWriter(epf));
        return u;
    }

    /**
     * The job: a credential created with the reference number and authorization code is written
     * to a profile and logged in from it; recovered, it has the same encryption key; the signing
     * key, once its certificate has run out, is updated to a new certificate.
     */
    @Test
    public void createsLogsInRecoversAndUpdates() throws Exception {
        String epf = new File(dir, "alice.epf").getPath();
        User created = user(epf);
        // The code is given in lower case and is still accepted, so its letter case does not
        // matter.
        created.login(new CredentialCreator(pw("31415926"), code("abcd-efgh-ijkl")), pw("Alice-secret1"));
        X509Certificate verification = created.getVerificationCertificate();
        X509Certificate encryption = created.getEncryptionCertificate();
        assertEquals(DN, verification.getSubjectDN().getName());
        verification.verify(ca.getCACertificate().getPublicKey());
        assertEquals(ca.getCACertificate(), created.getCaCertificate());
        // Encrypted now, and decrypted after the profile is reread and again after recovery, to
        // show that the encryption key pair survives both.
        byte[] secret = encrypt(encryption, "to Alice");
        created.logout();

        User again = new User();
        again.login(new FilenameProfileReader(epf), pw("Alice-secret1"));
        assertEquals(verification, again.getVerificationCertificate());
        assertEquals("to Alice", decrypt(again, secret));
        again.logout();

        // recovery: a new signing certificate, the same encryption key pair
        ca.allowRecovery("31415926", "MNOP-QRST");
        // 1500 ms, so the 1600 ms sleep below outlasts the recovered signing certificate.
        ca.setVerificationLifetime(1500);
        String epf2 = new File(dir, "alice2.epf").getPath();
        User recovered = user(epf2);
        recovered.login(new CredentialRecoverer(pw("31415926"), code("MNOP-QRST")), pw("Alice-secret1"));
        assertEquals(encryption, recovered.getEncryptionCertificate());
        assertEquals("to Alice", decrypt(recovered, secret));
        X509Certificate shortLived = recovered.getVerificationCertificate();
        assertFalse(shortLived.equals(verification));

        // key update once the signing certificate has run out
        assertFalse(recovered.updateSigningKeys());
        // Certificates issued from here on last 3,600,000 ms (one hour), so the updated one passes
        // checkValidity.
        ca.setVerificationLifetime(3600000);
        // 100 ms past the 1500 ms lifetime.
        Thread.sleep(1600);
        assertTrue(recovered.updateSigningKeys());
        X509Certificate updated = recovered.getVerificationCertificate();
        assertNotEquals(shortLived, updated);
        updated.checkValidity();
        updated.verify(ca.getCACertificate().getPublicKey());
        assertEquals(updated, ca.getVerificationCertificate("31415926"));
        recovered.logout();
        User fromProfile = new User();
        fromProfile.login(new FilenameProfileReader(epf2), pw("Alice-secret1"));
        assertEquals("the updated key was written to the profile", updated, fromProfile.getVerificationCertificate());
        fromProfile.logout();
    }

    /** A wrong authorization code: the CA refuses the MAC, and the login reports it. */
    @Test
    public void wrongAuthorizationCodeIsRefused() throws Exception {
        User u = user(new File(dir, "bad.epf").getPath());
        try {
            u.login(new CredentialCreator(pw("31415926"), code("ABCD-EFGH-XXXX")), pw("Alice-secret1"));
            fail("a wrong authorization code must be refused");
        } catch (CertificateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to retrieve the user's policy-settings from the Security Manager"));
            assertTrue(e.getMessage(), e.getMessage().contains("MAC is not valid"));
        }
        assertFalse(u.isLoggedIn());
        // A refused creation leaves no profile file behind.
        assertFalse(new File(dir, "bad.epf").exists());
    }

    /**
     * Encrypts with SunJCE, so the toolkit's decryption is checked against a separate
     * implementation.
     */
    static byte[] encrypt(X509Certificate cert, String text) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        c.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        return c.doFinal(text.getBytes("UTF-8"));
    }

    static String decrypt(User user, byte[] data) throws Exception {
        // No provider is named, so the JCA picks one that accepts the decryption key.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, user.getDecryptionKey());
        return new String(c.doFinal(data), "UTF-8");
    }
}
