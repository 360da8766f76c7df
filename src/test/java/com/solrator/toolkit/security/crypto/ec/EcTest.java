package com.solrator.toolkit.security.crypto.ec;

import static org.junit.Assert.*;
import static com.solrator.toolkit.security.crypto.signature.RsaSignatureTest.signAndVerify;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.TestProviders;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ECDSA and ECDH through the provider on P-256 and P-384, each checked against the JDK's own.
 */
public class EcTest {

    private static Provider provider;

    @BeforeClass
    public static void setUp() {
        provider = TestProviders.entrust();
    }

    @After
    public void normalOperation() {
        // keyGenerationPassesThePairwiseTests leaves the engine in state 1. Without this reset the
        // state would carry into the next test.
        SecurityEngine.initialize(false);
    }

    private static KeyPair jdkKeys(String curve) throws Exception {
        // SunEC's generator can't be built while the toolkit's EC parameters come first (its
        // constructor asks them for a key-size spec of the JDK's own), so Bouncy Castle makes the keys
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    @Test
    public void ecdsaBothWays() throws Exception {
        // Each curve is paired with the hash of matching strength.
        String[][] cases = {{"secp256r1", "SHA256withECDSA"}, {"secp384r1", "SHA384withECDSA"}};
        for (String[] c : cases) {
            KeyPair keys = jdkKeys(c[0]);
            Signature ours = Signature.getInstance(c[1], provider);
            Signature jdk = Signature.getInstance(c[1], "SunEC");
            signAndVerify(ours, jdk, keys.getPrivate(), keys.getPublic());
            signAndVerify(jdk, ours, keys.getPrivate(), keys.getPublic());
        }
    }

    @Test
    public void ecdhAgreesWithTheJdk() throws Exception {
        for (String curve : new String[] {"secp256r1", "secp384r1"}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
            generator.initialize(new ECGenParameterSpec(curve));
            KeyPair ourKeys = generator.generateKeyPair();
            KeyPair jdkKeys = jdkKeys(curve);

            KeyAgreement ours = KeyAgreement.getInstance("ECDH", provider);
            ours.init(ourKeys.getPrivate());
            ours.doPhase(jdkKeys.getPublic(), true);

            // our public key reaches the JDK in its encoded form
            PublicKey ourPublic = KeyFactory.getInstance("EC", "SunEC")
                    .generatePublic(new X509EncodedKeySpec(ourKeys.getPublic().getEncoded()));
            KeyAgreement jdk = KeyAgreement.getInstance("ECDH", "SunEC");
            jdk.init(jdkKeys.getPrivate());
            jdk.doPhase(ourPublic, true);
            // Each side combines its private key with the other's public key, and both must reach
            // the same secret.
            assertArrayEquals(jdk.generateSecret(), ours.generateSecret());
        }
    }

    /** 10G + 3(2G) = 16G: on the way a partial sum meets the table point it is added to, so the two are doubled. */
    @Test
    public void multiplyAndAddAgreesWithMultiply() throws Exception {
        // The P-256 domain parameters are taken from a JDK-made key.
        ECParameterSpec params = ((ECPublicKey) jdkKeys("secp256r1").getPublic()).getParams();
        CurveBase curve = CurveBase.forDomain(params, null);
        ECPoint g = params.getGenerator();
        ECPoint twoG = curve.multiply(BigInteger.valueOf(2), g);
        // Comparing with the plain multiply checks the path where a partial sum has to be doubled
        // instead of added.
        assertEquals(curve.multiply(BigInteger.valueOf(16), g), curve.multiplyAndAdd(BigInteger.TEN, g, BigInteger.valueOf(3), twoG));
    }

    @Test
    public void keyGenerationPassesThePairwiseTests() throws Exception {
        // State 1 is the one SecurityEngine.initialize(true) holds while it runs the self-tests;
        // the pairwise tests run in it as in FIPS mode. The module's JAR authentication cannot
        // pass in a build here, so the test sets it directly.
        Field state = SecurityEngine.class.getDeclaredField("state");
        state.setAccessible(true);
        // The field is static, so there is no target object. The @After method resets the state.
        state.setInt(null, 1);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        generator.generateKeyPair();
        // Generating the key pair must leave the engine in state 1.
        assertEquals(1, SecurityEngine.getState());
    }
}
