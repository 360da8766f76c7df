package iaik.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.cms.TestCerts;

/**
 * Test fixture: a user ("Alice", one RSA key pair for signing and encryption, certified by a
 * test CA) logged in from PKCS#12 data made with the JDK's KeyStore.
 */
public final class SMimeTestUser {

    private SMimeTestUser() {
    }

    public static User login() throws Exception {
        TestCerts.providers();
        TestCerts.Entity ca = TestCerts.ca("S/MIME Test CA");
        TestCerts.Entity alice = TestCerts.entity("Alice", ca);
        char[] password = "Alice-secret1".toCharArray();
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("alice", alice.keys.getPrivate(), password,
            new java.security.cert.Certificate[] { alice.cert, ca.cert });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        p12.store(file, password);
        User user = new User();
        user.login(new PKCS12Reader(new ByteArrayInputStream(file.toByteArray())),
            new SecureStringBuffer(new String(password)));
        return user;
    }
}
