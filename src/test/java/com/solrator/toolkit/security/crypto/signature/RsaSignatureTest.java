package com.solrator.toolkit.security.crypto.signature;

import static org.junit.Assert.*;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;
import com.solrator.toolkit.security.provider.TestProviders;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RSA signatures through the provider, each checked against the JDK's implementation of the same
 * algorithm: one signs, the other verifies, both ways.
 */
public class RsaSignatureTest {

    private static Provider provider;
    private static KeyPair keys;

    @BeforeClass
    public static void setUp() throws Exception {
        provider = TestProviders.entrust();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /** Signs with one Signature, verifies with the other, and checks a tampered signature fails. */
    public static void signAndVerify(Signature signer, Signature verifier, PrivateKey privateKey, PublicKey publicKey)
            throws Exception {
        byte[] data = "the data to sign".getBytes("UTF-8");
        signer.initSign(privateKey);
        signer.update(data);
        byte[] signature = signer.sign();
        verifier.initVerify(publicKey);
        verifier.update(data);
        assertTrue(verifier.verify(signature));
        signature[signature.length / 2] ^= 0x01;
        verifier.initVerify(publicKey);
        verifier.update(data);
        assertFalse(verifier.verify(signature));
    }

    static void bothWays(String algorithm, Provider provider, String jdkAlgorithm, AlgorithmParameterSpec params,
            AlgorithmParameterSpec jdkParams, KeyPair keys) throws Exception {
        Signature ours = Signature.getInstance(algorithm, provider);
        Signature jdk = Signature.getInstance(jdkAlgorithm, "SunRsaSign");
        if (params != null) {
            ours.setParameter(params);
            jdk.setParameter(jdkParams);
        }
        signAndVerify(ours, jdk, keys.getPrivate(), keys.getPublic());
        signAndVerify(jdk, ours, keys.getPrivate(), keys.getPublic());
    }

    @Test
    public void pkcs1v15() throws Exception {
        bothWays("SHA256withRSA", provider, "SHA256withRSA", null, null, keys);
        bothWays("SHA512withRSA", provider, "SHA512withRSA", null, null, keys);
    }

    @Test
    public void pssWithDefaultAndSha256Parameters() throws Exception {
        bothWays("RSAPSS", provider, "RSASSA-PSS", new RsaPssParameterSpec(),
                new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1), keys);
        bothWays("RSAPSS", provider, "RSASSA-PSS", new RsaPssParameterSpec(AlgorithmID.MessageDigestAlgs.id_sha256),
                new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1), keys);
    }
}
