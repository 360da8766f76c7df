package com.solrator.toolkit.credentials;

import static org.junit.Assert.*;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.NativeStandIns;
import com.solrator.toolkit.User;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;

import hosts.CertificateAuthority;

import java.security.Provider;
import java.security.Signature;

import org.junit.Test;

/**
 * A digital identity created through the CA stand-in with its keys in CryptoAPI (the stand-in
 * libJNICAPI_64.so over hosts.WindowsCryptoApi): the signing key is made in CryptoAPI, the
 * encryption key the CA makes is imported into it, and the identity logs in from CryptoAPI.
 */
public class CapiCredentialCreatorTest {

    @Test
    public void createsTheIdentityInCryptoApiAndLogsInFromIt() throws Exception {
        Provider provider = TestProviders.entrust();
        // The native library has to be initialised before any CryptoAPI class is used.
        JniInitializer.initializeCapi(NativeStandIns.library("JNICAPI_64"));
        CertificateAuthority ca = CertificateAuthority.withNewKey("CN=Capi CA,O=Test");
        // The login below gives this code in lower case, so the test depends on it being accepted
        // that way.
        ca.addUser("27182818", "ABCD-EFGH-IJKL", "CN=Carol,O=Test");
        try {
            User user = new User();
            // Port 0 lets the system choose a free port; start returns the port that the transport
            // then dials.
            user.setConnections(null, new ManagerTransport("127.0.0.1", ca.start(0)));
            user.setCredentialWriter(new CapiCredentialWriter());
            user.login(new CapiCredentialCreator(new SecureStringBuffer("27182818"),
                new AuthorizationCode(new SecureStringBuffer("abcd-efgh-ijkl"))), new SecureStringBuffer("Carol-secret1"));
            assertTrue(user.getSigningKey() instanceof CapiRsaPrivateKey);
            user.logout();
        } finally {
            ca.stop();
        }

        CapiIdentity carol = null;
        for (CapiIdentity identity : new CapiIdentities()) {
            if (identity.getName().equals("CN=Carol,O=Test")) {
                // Both key pairs must sit under one identity; a second match, including one left
                // from an earlier run, fails here.
                assertNull("one identity for both key pairs", carol);
                carol = identity;
            }
        }
        assertNotNull(carol);
        // One entry for the signing pair and one for the encryption pair.
        assertEquals(2, carol.getCertificateAndKeyInfo().size());

        User capiUser = new User();
        // The password given here differs from the one set at creation, and the login still
        // succeeds.
        capiUser.login(new CapiCredentialReader(carol), new SecureStringBuffer("not used"));
        byte[] data = "signed in CryptoAPI".getBytes("UTF-8");
        // Signed through the toolkit provider with the CryptoAPI key and verified by the JDK with
        // the certificate's public key.
        Signature signature = Signature.getInstance("SHA256withRSA", provider);
        signature.initSign(capiUser.getSigningKey());
        signature.update(data);
        Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        jdk.initVerify(capiUser.getVerificationCertificate().getPublicKey());
        jdk.update(data);
        assertTrue(jdk.verify(signature.sign()));
        assertEquals("to Carol", CredentialCreatorTest.decrypt(capiUser,
            CredentialCreatorTest.encrypt(capiUser.getEncryptionCertificate(), "to Carol")));
        capiUser.logout();
        // Erased so the next run's lookup finds exactly one identity with this name.
        CapiCredentialWriter.eraseIdentity(carol);
    }
}
