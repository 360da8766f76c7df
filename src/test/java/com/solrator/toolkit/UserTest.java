package com.solrator.toolkit;

import static org.junit.Assert.*;

import com.solrator.toolkit.credentials.EntrustKeyStore;
import com.solrator.toolkit.credentials.FilenameProfileReader;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.credentials.KeytoolIdentity;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.credentials.PKCS12Writer;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.TestPki;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UserTest {

    private static SecureStringBuffer pw(String s) {
        return new SecureStringBuffer(s);
    }

    /**
     * The login job: a keytool PKCS #12 file read into a profile, the profile read back with the
     * right password and refused with a wrong one, the password changed, the identity exported as
     * PKCS #12 that keytool and the JDK read, and the JCA key store over the user.
     */
    @Test
    public void logsInFromPkcs12AndItsProfileChangesThePasswordAndExports() throws Exception {
        TestProviders.entrust();
        KeytoolIdentity id = KeytoolIdentity.make();
        String epf = new File(id.dir, "alice.epf").getPath();

        // PKCS #12 in, written as a profile by the login
        User user = new User();
        // The writer has to be set before the login, which writes the profile through it; the
        // length check below shows the file was written.
        user.setCredentialWriter(new FilenameProfileWriter(epf));
        try (FileInputStream in = new FileInputStream(id.p12)) {
            user.login(new PKCS12Reader(in), pw(KeytoolIdentity.PASSWORD));
        }
        X509Certificate cert = user.getVerificationCertificate();
        assertEquals("CN=Alice,O=Test", cert.getSubjectDN().getName());
        assertEquals("CN=Test CA,O=Test", user.getCaCertificate().getSubjectDN().getName());
        // A PKCS #12 identity holds one key, so signing and decryption hand back the same object.
        assertSame("one dual-use key", user.getSigningKey(), user.getDecryptionKey());
        assertTrue(new File(epf).length() > 0);
        // A key update on this identity fails as a UserFatalException whose cause is
        // UserKeyManagementException, so the cause is what gets checked.
        try {
            user.updateSigningKeys();
            fail("the keys of a PKCS#12 identity cannot be managed");
        } catch (UserFatalException e) {
            assertTrue(e.getCause() instanceof UserKeyManagementException);
        }
        user.logout();

        // the profile: wrong password refused, right one accepted
        try {
            new User().login(new FilenameProfileReader(epf), pw("wrong-password"));
            fail("a wrong password must be refused");
        } catch (UserBadPasswordException e) {
            // The message is compared in full, so any change to its wording fails this test.
            assertEquals("Incorrect Password!", e.getMessage());
        }
        User again = new User();
        again.login(new FilenameProfileReader(epf), pw(KeytoolIdentity.PASSWORD));
        assertEquals(cert, again.getVerificationCertificate());

        // password change, written to the same profile
        again.setCredentialWriter(new FilenameProfileWriter(epf));
        again.changePassword(pw(KeytoolIdentity.PASSWORD), pw("Alice-secret2"));
        again.logout();
        // Refusing the old password shows the change reached the file and was not only held in
        // memory.
        try {
            new User().login(new FilenameProfileReader(epf), pw(KeytoolIdentity.PASSWORD));
            fail("the old password must be refused");
        } catch (UserBadPasswordException expected) {
        }

        // the profile with the new password, exported as PKCS #12 by the login
        File out = new File(id.dir, "export.p12");
        User last = new User();
        // The export is written while the login runs; closing the stream at the end of the try
        // completes the file before keytool reads it.
        try (FileOutputStream os = new FileOutputStream(out)) {
            last.setCredentialWriter(new PKCS12Writer(os, PKCS12Writer.ALL_LATEST_KEYS, 0));
            last.login(new FilenameProfileReader(epf), pw("Alice-secret2"));
        }
        // The export is protected with the password used for the login.
        String listing = KeytoolIdentity.keytool("-list", "-keystore", out.getPath(), "-storetype", "PKCS12",
                "-storepass", "Alice-secret2");
        assertTrue(listing, listing.contains("PrivateKeyEntry"));
        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(out)) {
            jdk.load(in, "Alice-secret2".toCharArray());
        }
        String alias = jdk.aliases().nextElement();
        // Signing with the exported key and verifying with the certificate from the first login
        // ties the export to the original identity.
        Signature sig = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        sig.initSign((PrivateKey) jdk.getKey(alias, "Alice-secret2".toCharArray()));
        sig.update(new byte[] { 1, 2, 3 });
        byte[] s = sig.sign();
        sig.initVerify(cert.getPublicKey());
        sig.update(new byte[] { 1, 2, 3 });
        assertTrue("the exported key belongs to Alice's certificate", sig.verify(s));

        // the JCA key store over the logged-in user
        KeyStore ks = new EntrustKeyStore(last, false);
        // Loaded with no stream, since the entries come from the logged-in user.
        ks.load(null, null);
        List<String> aliases = Collections.list(ks.aliases());
        assertTrue(aliases.toString(), aliases.containsAll(java.util.Arrays.asList(EntrustKeyStore.SIGNING_KEY,
                EntrustKeyStore.DECRYPTION_KEY, EntrustKeyStore.VERIFICATION_CERTIFICATE, EntrustKeyStore.CA_CERTIFICATE)));
        // Two certificates: the user's own and the one CA above it.
        assertEquals(2, ks.getCertificateChain(EntrustKeyStore.SIGNING_KEY).length);
        last.logout();
        // The store follows the user, so the logout empties it without a reload.
        assertEquals("a logged-out user has no entries", 0, ks.size());
    }

    /**
     * A PKCS #12 file whose two CAs certify only each other, with no root: the login refuses it
     * and does not walk from one CA to the other for ever.
     */
    @Test(timeout = 60000)
    public void refusesAPkcs12WhoseCasOnlyCertifyEachOther() throws Exception {
        TestProviders.entrust();
        TestPki a = TestPki.root("CN=CA A,O=Test");
        TestPki b = TestPki.root("CN=CA B,O=Test");
        // Certificates issued with these options are marked as CAs.
        TestPki.Options ca = new TestPki.Options();
        ca.ca = true;
        TestPki alice = a.issue("CN=Alice,O=Test", new TestPki.Options());
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        // "CA A" is issued by B and "CA B" by A, so each CA is certified only by the other;
        // neither self-signed root is in the file.
        p12.setKeyEntry("key", alice.key, "secret".toCharArray(), new Certificate[] { alice.cert,
                b.issue("CN=CA A,O=Test", ca).cert, a.issue("CN=CA B,O=Test", ca).cert });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        p12.store(file, "secret".toCharArray());
        try {
            new User().login(new PKCS12Reader(new ByteArrayInputStream(file.toByteArray())), pw("secret"));
            fail("a chain without a root must be refused");
        } catch (UserFatalException e) {
            // String.valueOf keeps a null message from throwing inside the assertion and hiding
            // the real failure.
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("root CA"));
        }
    }
}
