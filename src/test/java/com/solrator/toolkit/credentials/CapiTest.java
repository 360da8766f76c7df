package com.solrator.toolkit.credentials;

import static org.junit.Assert.*;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.NativeStandIns;
import com.solrator.toolkit.User;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;

import javax.crypto.Cipher;

import org.junit.Test;

/**
 * A Digital Identity in Windows CryptoAPI, here the stand-in libJNICAPI_64.so over the in-memory
 * hosts.WindowsCryptoApi: CapiCredentialWriter puts a PKCS #12 identity in the store, CapiIdentities
 * lists it, CapiCredentialReader logs in from it and its keys sign and decrypt in CryptoAPI.
 */
public class CapiTest {

    @Test
    public void writesListsReadsAndSignsWithTheWindowsStore() throws Exception {
        Provider provider = TestProviders.entrust();
        // Loads the JNICAPI_64 natives before any Capi class reaches the store.
        JniInitializer.initializeCapi(NativeStandIns.library("JNICAPI_64"));
        File dir = Files.createTempDirectory("capi").toFile();
        File p12 = TokenTest.twoKeyIdentity(dir);

        User user = new User();
        CapiCredentialWriter writer = new CapiCredentialWriter();
        writer.setForceSecureKeyImport(true); // the keys go in encrypted, never in the clear
        user.setCredentialWriter(writer);
        try (FileInputStream in = new FileInputStream(p12)) {
            user.login(new PKCS12Reader(in), new SecureStringBuffer("Alice-secret1"));
        }
        // The identity was written to the store during the login. The listing below finds it after
        // logout, so logging out leaves the store entries in place.
        user.logout();

        CapiIdentity alice = null;
        // Scans every identity in the store. A second match on Alice's name would mean the two key
        // pairs were split into separate identities.
        for (CapiIdentity identity : new CapiIdentities()) {
            if (identity.getName().equals("CN=Alice,O=Test")) {
                assertNull("one identity for both key pairs", alice);
                alice = identity;
            }
        }
        assertNotNull(alice);
        // Two entries: the signing key pair and the encryption key pair from twoKeyIdentity.
        assertEquals(2, alice.getCertificateAndKeyInfo().size());
        assertEquals(CapiIdentity.Format.ENTRUST_V1, alice.getFormat());
        assertFalse("the CA certificate went to the ROOT store", alice.isUnverifiedIdentity());

        User capiUser = new User();
        // This login takes its keys from the store and does not rest on the password given here.
        capiUser.login(new CapiCredentialReader(alice), new SecureStringBuffer("not used"));
        assertEquals("CN=Test CA,O=Test", capiUser.getCaCertificate().getSubjectDN().getName());
        PrivateKey signingKey = capiUser.getSigningKey();
        assertTrue(signingKey instanceof CapiRsaPrivateKey);
        byte[] data = "to be signed in CryptoAPI".getBytes("UTF-8");
        // The signature is made through the provider with the store's key and verified by
        // SunRsaSign, so a wrong key or padding fails the verify.
        Signature signature = Signature.getInstance("SHA256withRSA", provider);
        signature.initSign(signingKey);
        signature.update(data);
        Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        jdk.initVerify(capiUser.getVerificationCertificate().getPublicKey());
        jdk.update(data);
        assertTrue(jdk.verify(signature.sign()));

        // SunJCE encrypts with the certificate's key and CryptoAPI decrypts. The data only comes
        // back if the store holds the matching private key.
        Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        encrypt.init(Cipher.ENCRYPT_MODE, capiUser.getEncryptionCertificate().getPublicKey());
        Cipher decrypt = Cipher.getInstance("RSA", provider);
        decrypt.init(Cipher.DECRYPT_MODE, capiUser.getDecryptionKey());
        assertArrayEquals(data, decrypt.doFinal(encrypt.doFinal(data)));
        capiUser.logout();

        // Removes Alice from the store, so a later run does not find a second identity with her
        // name.
        CapiCredentialWriter.eraseIdentity(alice);
        for (CapiIdentity identity : new CapiIdentities()) {
            assertFalse(identity.getName().equals("CN=Alice,O=Test"));
        }
    }
}
