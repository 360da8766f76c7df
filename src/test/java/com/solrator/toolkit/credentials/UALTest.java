package com.solrator.toolkit.credentials;

import static org.junit.Assert.*;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.NativeStandIns;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * Unattended login: UALCreator binds the user's password to this machine in a login file (through
 * the natives of the stand-in libualjni_64.so), and UALCredentialReader logs the user in with it.
 */
public class UALTest {

    @Test
    public void bindsALoginFileAndLogsInWithIt() throws Exception {
        TestProviders.entrust();
        // Loads the ualjni_64 natives before any UAL class is used.
        JniInitializer.initializeServerLogin(NativeStandIns.library("ualjni_64"));
        KeytoolIdentity id = KeytoolIdentity.make();

        ByteArrayOutputStream ual = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(id.p12)) {
            new UALCreator(new PKCS12Reader(in), new SecureStringBuffer(KeytoolIdentity.PASSWORD)).bind(ual);
        }
        // The login file must not hold the password in the clear.
        assertFalse(new String(ual.toByteArray(), "UTF-8").contains(KeytoolIdentity.PASSWORD));

        // the password comes from the login file, not from the caller
        User user = new User();
        try (FileInputStream in = new FileInputStream(id.p12)) {
            user.login(new UALCredentialReader(new PKCS12Reader(in), new ByteArrayInputStream(ual.toByteArray())),
                    new SecureStringBuffer("not the password"));
        }
        assertEquals("CN=Alice,O=Test", user.getVerificationCertificate().getSubjectDN().getName());
        user.logout();

        // a login file whose encrypted password was altered is refused
        String text = new String(ual.toByteArray(), "UTF-8");
        // 20 characters past "Password=" lands inside the encrypted value. If "Password=" were
        // missing, indexOf gives -1 and the position would be 28.
        int at = text.indexOf("Password=") + "Password=".length() + 20;
        // 'A' becomes 'B' and anything else becomes 'A', so the character always changes.
        String altered = text.substring(0, at) + (text.charAt(at) == 'A' ? 'B' : 'A') + text.substring(at + 1);
        try (FileInputStream in = new FileInputStream(id.p12)) {
            // The constructor already reads the file and refuses it, before any login.
            new UALCredentialReader(new PKCS12Reader(in), new ByteArrayInputStream(altered.getBytes("UTF-8")));
            fail("an altered login file must be refused");
        } catch (UserFatalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cannot be read on this machine"));
        }
    }
}
