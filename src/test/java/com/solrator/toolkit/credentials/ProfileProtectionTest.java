package com.solrator.toolkit.credentials;

import static org.junit.Assert.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The protection of the profile format: entries bound to their place, section MACs over the clear
 * entries, the CRC of the password token; and the refusal of a wrong PKCS #12 password.
 */
public class ProfileProtectionTest {

    private static final String CAST = EntrustProfileProtectionAlgorithms.CAST128_CBC_AND_SHA1;

    @BeforeClass
    public static void providers() {
        TestProviders.entrust();
    }

    private static ApfReader protectedProfile() throws Exception {
        ApfReader apf = new ApfReader();
        apf.setProtection(CAST, 0, 5000);
        apf.setPassword("secret".getBytes(StandardCharsets.UTF_8), "c2FsdHNhbHQ=");
        return apf;
    }

    @Test
    public void protectedEntryMovedToAnotherPlaceIsTampered() throws Exception {
        ApfReader apf = protectedProfile();
        apf.putBinary("Protected", "randomSeed", new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, apf.readBytes("Protected", "randomSeed", true));

        apf.putString("Protected", "pwHistory", apf.getString("Protected", "randomSeed"));
        try {
            apf.readBytes("Protected", "pwHistory", true);
            fail("an entry copied to another name must not read");
        } catch (UserFatalException e) {
            assertEquals("The entry 'pwHistory' in section 'Protected' has been tampered", e.getMessage());
        }
    }

    @Test
    public void changedClearEntryBreaksTheKeysSectionMac() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        gen.initialize(1024);
        KeyAttributes2 attributes = new KeyAttributes2("usage=Encryption;historic=true");
        List<CredentialEntry> keys = new ArrayList<CredentialEntry>();
        keys.add(new CredentialEntry(ConfinedPrivateKey.getExportableInstance(gen.generateKeyPair().getPrivate().getEncoded(), null),
                "old-key", null, attributes));
        ApfReader apf = protectedProfile();
        CredentialStorage.saveKeys(apf, keys);

        List<CredentialEntry> read = new ArrayList<CredentialEntry>();
        CredentialStorage.loadKeys(apf, read);
        assertEquals("old-key", read.get(0).getIdentifier());
        assertFalse(read.get(0).isCurrent());

        apf.putString("Keys", "Key Identifier1", "another-key");
        try {
            CredentialStorage.loadKeys(apf, new ArrayList<CredentialEntry>());
            fail("a changed entry of the Keys section must be detected");
        } catch (UserFatalException e) {
            assertEquals("The 'Keys' section has been tampered", e.getMessage());
        }
    }

    @Test
    public void changedPasswordTokenFailsItsCrc() throws Exception {
        ApfReader apf = protectedProfile();
        String salt = "c2FsdHNhbHQ=";
        String token = apf.computePasswordToken();
        apf.putString("Password Token", "SaltValue", salt);
        apf.putString("Password Token", "Token", token);
        apf.putInt("Password Token", "Protection", 128);
        apf.putInt("Password Token", "Profile Version", 4);
        apf.putString("Password Token", "MAC Algorithm", CAST);
        apf.putString("Password Token", "CRC", ApfReader.computeCrc(salt, token, 128, 4, CAST, 5000));
        // a lower hash count would make password guessing cheaper
        apf.putInt("Password Token", "HashCount", 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        apf.writeStream(out);

        try {
            new User().login(new StreamProfileReader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer("secret"));
            fail("a changed password token must be detected");
        } catch (UserFatalException e) {
            assertEquals("The 'Password Token' section has been tampered", e.getCause().getMessage());
        }
    }

    @Test
    public void wrongPkcs12PasswordIsRefusedByTheMac() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        ks.load(null, null);
        ks.setEntry("k", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection("right".toCharArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, "right".toCharArray());

        try {
            new User().login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer("wrong"));
            fail("a wrong PKCS#12 password must be refused");
        } catch (UserBadPasswordException e) {
            assertEquals("Incorrect password.", e.getMessage());
        }
    }

    @Test
    public void writersProtectTheProfileWithTheRequestedAlgorithm() throws Exception {
        String aes = EntrustProfileProtectionAlgorithms.AES_CBC_And_SHA256;
        KeytoolIdentity id = KeytoolIdentity.make();
        String epf = new File(id.dir, "alice.epf").getPath();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        CredentialWriter[] writers = { new FilenameProfileWriter(epf, aes, 10000), new StreamProfileWriter(stream, aes, 10000) };
        for (CredentialWriter writer : writers) {
            User user = new User();
            user.setCredentialWriter(writer);
            try (FileInputStream in = new FileInputStream(id.p12)) {
                user.login(new PKCS12Reader(in), new SecureStringBuffer(KeytoolIdentity.PASSWORD));
            }
            user.logout();
        }
        assertEquals(aes, new IniFile(epf).getString("Password Token", "MAC Algorithm"));
        assertEquals(aes, new IniFile(new ByteArrayInputStream(stream.toByteArray())).getString("Password Token", "MAC Algorithm"));
        User again = new User();
        again.login(new StreamProfileReader(new ByteArrayInputStream(stream.toByteArray())), new SecureStringBuffer(KeytoolIdentity.PASSWORD));
        assertEquals("CN=Alice,O=Test", again.getVerificationCertificate().getSubjectDN().getName());
    }
}
