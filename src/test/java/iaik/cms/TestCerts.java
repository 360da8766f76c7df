package iaik.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

/**
 * Test fixture: RSA keys and certificates (a CA and the entities it certifies) made with the JDK
 * and Bouncy Castle's certificate builder, read back as iaik.x509 certificates.
 */
public final class TestCerts {

    /**
     * Starts at the current time and grows by one per certificate, so serials differ within a run
     * and between runs. CMS finds recipients and signers by issuer and serial number.
     */
    private static long serial = System.currentTimeMillis();

    /** An RSA key pair and its certificate. */
    public static final class Entity {
        public final String cn;
        public final KeyPair keys;
        public final X509Certificate cert;

        Entity(String cn, KeyPair keys, X509Certificate cert) {
            this.cn = cn;
            this.keys = keys;
            this.cert = cert;
        }
    }

    private TestCerts() {
    }

    /** Installs the toolkit's provider (its ciphers, e.g. CAST128, serve the PKCS#7 defaults). */
    public static void providers() {
        TestProviders.entrust();
    }

    public static KeyPair rsa() throws Exception {
        // Names SunRsaSign so the keys come from the JDK even with the toolkit's provider
        // installed. 1024 bits keeps generation fast.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    /** A self-signed CA. */
    public static Entity ca(String cn) throws Exception {
        KeyPair keys = rsa();
        // Self-signed: issuer name and signing key are the subject's own.
        return new Entity(cn, keys, certify(cn, keys, cn, keys, true));
    }

    /** An end entity certified by the CA. */
    public static Entity entity(String cn, Entity ca) throws Exception {
        KeyPair keys = rsa();
        return new Entity(cn, keys, certify(cn, keys, ca.cn, ca.keys, false));
    }

    /** PKCS#12 data (made with the JDK's KeyStore) holding the entity's key and its chain up to the CA. */
    public static byte[] pkcs12(Entity e, Entity ca, char[] password) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty store; setKeyEntry needs an initialized store.
        p12.load(null, null);
        // The chain runs from the entity's certificate up to the CA's.
        p12.setKeyEntry("key", e.keys.getPrivate(), password, new Certificate[] { e.cert, ca.cert });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        p12.store(file, password);
        return file.toByteArray();
    }

    /** A User logged in from the entity's PKCS#12 data. */
    public static User login(Entity e, Entity ca, char[] password) throws Exception {
        User user = new User();
        // The same password protects the store and the key.
        user.login(new PKCS12Reader(new ByteArrayInputStream(pkcs12(e, ca, password))),
            new SecureStringBuffer(new String(password)));
        return user;
    }

    private static X509Certificate certify(String cn, KeyPair subject, String issuer, KeyPair issuerKeys,
        boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from one minute before now, to allow for clock skew, until one day after (86400000
        // ms = 24 h).
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
            BigInteger.valueOf(serial++), new Date(now - 60000), new Date(now + 86400000L),
            new X500Name("CN=" + cn), subject.getPublic());
        // Critical basicConstraints; cA is true only for the CA.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate()))
            .getEncoded();
        // Parsed back from DER so the tests get iaik.x509 certificates.
        return new X509Certificate(der);
    }
}
