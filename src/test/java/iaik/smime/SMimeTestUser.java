package iaik.smime;

import com.solrator.toolkit.User;

import iaik.cms.TestCerts;

/**
 * Test fixture: a user ("Alice", one RSA key pair for signing and encryption, certified by a
 * test CA) logged in from PKCS#12 data made with the JDK's KeyStore.
 */
public final class SMimeTestUser {

    private SMimeTestUser() {
    }

    /**
     * Registers the providers before TestCerts makes the CA, Alice's entity and her login from
     * them.
     */
    public static User login() throws Exception {
        TestCerts.providers();
        TestCerts.Entity ca = TestCerts.ca("S/MIME Test CA");
        return TestCerts.login(TestCerts.entity("Alice", ca), ca, "Alice-secret1".toCharArray());
    }
}
