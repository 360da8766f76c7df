package com.solrator.toolkit.credentials;

import static org.junit.Assert.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.SoftHsm;
import com.solrator.toolkit.pkcs11.TokenInfo;
import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;

import org.junit.Test;

/**
 * A Digital Identity on a PKCS#11 token (SoftHSM2): TokenInitializer puts a PKCS #12 identity on a
 * fresh token, TokenReader logs in from it (with TokenWriter writing it back), the token keys sign
 * and decrypt through the provider, the PIN changes, and a wrong PIN is refused.
 */
public class TokenTest {

    private static final String PASSWORD = "Alice-secret1";

    private static SecureStringBuffer pw(String s) {
        return new SecureStringBuffer(s);
    }

    @Test
    public void initialisesLogsInSignsDecryptsAndRefusesAWrongPin() throws Exception {
        Provider provider = TestProviders.entrust();
        PKCS11LibraryConnection connection = SoftHsm.connect();
        // A slot without an initialized token, so the initializer starts from empty.
        long slot = SoftHsm.freeSlot(connection);
        File dir = Files.createTempDirectory("token").toFile();
        File p12 = twoKeyIdentity(dir);

        // the PKCS #12 identity written to the token as the login writes it
        User user = new User();
        // The SO PIN, the token label "Alice", and the directory and name from which the profile
        // file alice.apf is named.
        user.setCredentialWriter(new TokenInitializer(slot, connection, pw("so-secret"), "Alice", dir.getPath(), "alice"));
        try (FileInputStream in = new FileInputStream(p12)) {
            // The token login below accepts this same password, so it serves as the user PIN.
            user.login(new PKCS12Reader(in), pw(PASSWORD));
        }
        user.logout();
        TokenInfo info = new PKCS11Information(connection).getTokenInfo(slot);
        assertEquals("Alice", info.getLabel());
        // Set only once a user PIN has been initialized on the token.
        assertTrue(info.isFlagSet(TokenInfo.CKF_USER_PIN_INITIALIZED));

        // logged in from the token; the writer writes it back
        User tokenUser = new User();
        tokenUser.setCredentialWriter(new TokenWriter());
        tokenUser.login(new TokenReader(connection, slot), pw(PASSWORD));
        assertEquals("CN=Alice,O=Test", tokenUser.getVerificationCertificate().getSubjectDN().getName());
        assertEquals("CN=Test CA,O=Test", tokenUser.getCaCertificate().getSubjectDN().getName());
        // The profile file named from dir and "alice" exists and is not empty.
        assertTrue(new File(dir, "alice.apf").length() > 0);

        PrivateKey signingKey = tokenUser.getSigningKey();
        // A key object of the token, so the signatures below are made by the token.
        assertTrue(signingKey instanceof TokenRSAPrivateKey);
        PublicKey verificationKey = tokenUser.getVerificationCertificate().getPublicKey();
        byte[] data = "to be signed on the token".getBytes("UTF-8");

        Signature pkcs1 = Signature.getInstance("SHA256withRSA", provider);
        pkcs1.initSign(signingKey);
        pkcs1.update(data);
        Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        jdk.initVerify(verificationKey);
        jdk.update(data);
        assertTrue(jdk.verify(pkcs1.sign()));

        Signature pss = Signature.getInstance("RSAPSS", provider);
        // SHA-256 with the toolkit's PSS defaults. The JDK verifier must name the same: MGF1 with
        // SHA-256, a 32-byte salt and trailer field 1.
        pss.setParameter(new RsaPssParameterSpec(AlgorithmID.MessageDigestAlgs.id_sha256));
        pss.initSign(signingKey);
        pss.update(data);
        Signature jdkPss = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
        // The 32-byte salt equals the SHA-256 output length. Any mismatch in hash, MGF or salt
        // fails the verify.
        jdkPss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        jdkPss.initVerify(verificationKey);
        jdkPss.update(data);
        assertTrue(jdkPss.verify(pss.sign()));

        Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        encrypt.init(Cipher.ENCRYPT_MODE, tokenUser.getEncryptionCertificate().getPublicKey());
        byte[] secret = encrypt.doFinal(data);
        // Decrypts on the token with PKCS #1 padding, matching the SunJCE encryption.
        Cipher decrypt = Cipher.getInstance("RSA", provider);
        decrypt.init(Cipher.DECRYPT_MODE, tokenUser.getDecryptionKey());
        assertArrayEquals(data, decrypt.doFinal(secret));

        // the PIN changes with the password
        tokenUser.changePassword(pw(PASSWORD), pw("Alice-secret2"));
        tokenUser.logout();

        try {
            // After the change, the old password no longer opens the token.
            new User().login(new TokenReader(connection, slot), pw(PASSWORD));
            fail("the old PIN must be refused");
        } catch (UserBadPasswordException e) {
            assertEquals("Incorrect Password!", e.getMessage());
        }
        User again = new User();
        again.login(new TokenReader(connection, slot), pw("Alice-secret2"));
        assertTrue(again.getDecryptionKey() instanceof TokenRSAPrivateKey);
        again.logout();
        // Closed last, once every user of this connection has logged out.
        connection.closeConnection();
    }

    /**
     * Alice's PKCS #12 file with a signing key pair and an encryption key pair, both certified by
     * "CN=Test CA,O=Test" (made by keytool).
     */
    static File twoKeyIdentity(File dir) throws Exception {
        String ca = new File(dir, "ca.p12").getPath();
        String caPem = new File(dir, "ca.pem").getPath();
        String p12 = new File(dir, "alice.p12").getPath();
        KeytoolIdentity.keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test CA,O=Test",
                "-ext", "bc:c", "-ext", "ku:c=keyCertSign,cRLSign", "-validity", "30", "-keystore", ca, "-storepass", "ca-secret");
        KeytoolIdentity.keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", ca, "-storepass", "ca-secret", "-file", caPem);
        // The CA certificate is imported before either reply, so keytool can chain each reply to
        // it.
        KeytoolIdentity.keytool("-importcert", "-noprompt", "-alias", "ca", "-file", caPem, "-keystore", p12, "-storepass", PASSWORD);
        // Both aliases share Alice's DN and differ only in key usage: sign gets digitalSignature
        // and nonRepudiation, enc gets keyEncipherment and dataEncipherment.
        String[][] pairs = { { "sign", "digitalSignature,nonRepudiation" }, { "enc", "keyEncipherment,dataEncipherment" } };
        for (String[] pair : pairs) {
            String csr = new File(dir, pair[0] + ".csr").getPath();
            String cert = new File(dir, pair[0] + ".pem").getPath();
            KeytoolIdentity.keytool("-genkeypair", "-alias", pair[0], "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Alice,O=Test",
                    "-validity", "30", "-keystore", p12, "-storepass", PASSWORD);
            KeytoolIdentity.keytool("-certreq", "-alias", pair[0], "-keystore", p12, "-storepass", PASSWORD, "-file", csr);
            // ku:c puts a critical key usage extension on each issued certificate.
            KeytoolIdentity.keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", ca, "-storepass", "ca-secret", "-validity", "30",
                    "-ext", "ku:c=" + pair[1], "-infile", csr, "-outfile", cert);
            // Uses the same alias as the key pair, so keytool takes the certificate as that key's
            // reply.
            KeytoolIdentity.keytool("-importcert", "-alias", pair[0], "-file", cert, "-keystore", p12, "-storepass", PASSWORD);
        }
        return new File(p12);
    }
}
