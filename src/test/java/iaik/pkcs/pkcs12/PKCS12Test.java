package iaik.pkcs.pkcs12;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * Reading what the JDK writes in its legacy PKCS #12 format: keys with PBE-SHA1-3DES,
 * certificates with PBE-SHA1-RC2-40 and a SHA-1 MAC (the current format is read in the user's
 * login test).
 */
public class PKCS12Test {

    @Test
    public void readsTheLegacyPkcs12Schemes() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        gen.initialize(1024);
        KeyPair kp = gen.generateKeyPair();
        X500Name name = new X500Name("CN=Legacy");
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(kp.getPrivate()));
        Certificate cert = java.security.cert.CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(holder.getEncoded()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] fewIterations = { "keystore.pkcs12.certPbeIterationCount", "keystore.pkcs12.keyPbeIterationCount",
                "keystore.pkcs12.macIterationCount" };
        System.setProperty("keystore.pkcs12.legacy", "");
        for (String p : fewIterations) {
            System.setProperty(p, "1000");
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            ks.load(null, null);
            ks.setKeyEntry("legacy", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
            ks.store(out, "pw".toCharArray());
        } finally {
            System.clearProperty("keystore.pkcs12.legacy");
            for (String p : fewIterations) {
                System.clearProperty(p);
            }
        }

        PKCS12 p12 = new PKCS12(new ByteArrayInputStream(out.toByteArray()));
        assertFalse(p12.verify("wrong".toCharArray()));
        assertTrue(p12.verify("pw".toCharArray()));
        p12.decrypt("pw".toCharArray());
        KeyBag key = null;
        for (AuthenticatedSafe safe : p12.getAuthenticatedSafes()) {
            for (SafeBag bag : safe.getSafeBags()) {
                if (bag instanceof KeyBag) {
                    key = (KeyBag) bag;
                }
            }
        }
        assertEquals("legacy", key.getFriendlyName());
        assertArrayEquals(kp.getPrivate().getEncoded(), key.getPrivateKey().getEncoded());
        assertArrayEquals(cert.getEncoded(), p12.getCertificateBags()[0].getCertificate().getEncoded());
    }
}
