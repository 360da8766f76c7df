package com.solrator.toolkit.keystore;

import static org.junit.Assert.*;

import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class CertStoreTest {

    private static X509Certificate certificate(String cn) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        gen.initialize(1024);
        KeyPair kp = gen.generateKeyPair();
        X500Name name = new X500Name("CN=" + cn);
        // Self-signed, with the same name as issuer and subject. Every certificate gets serial 10
        // and a validity of 86,400,000 ms (one day).
        return new X509Certificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(kp.getPrivate())).getEncoded());
    }

    @Test
    public void storesCertificatesUnderTheirAliasesAndRefusesAWrongPassword() throws Exception {
        File dir = Files.createTempDirectory("certstore").toFile();
        String path = new File(dir, "certs.p12").getPath();
        X509Certificate bob = certificate("Bob");

        // true starts a new store at path; the false below reads the file written by store().
        CertStore store = new CertStore(path, new SecureStringBuffer("store-pw"), true);
        store.addCertificate(bob, "bob");
        store.addCertificate(certificate("Carol"), "carol");
        store.store();

        CertStore read = new CertStore(path, new SecureStringBuffer("store-pw"), false);
        assertEquals(2, read.size());
        assertEquals(bob, read.getCertificate("bob"));
        assertEquals("bob", read.getAlias(bob));

        try {
            // A wrong password fails when the store is opened, with an IOException.
            new CertStore(path, new SecureStringBuffer("other-pw"), false);
            fail("a wrong password must not open the store");
        } catch (IOException expected) {
        }
    }
}
