package com.solrator.toolkit.security.provider;

import static org.junit.Assert.*;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.After;
import org.junit.Test;

/**
 * RSA key generation through the provider, with its FIPS pairwise consistency tests.
 */
public class RSAKeyPairGeneratorTest {

    @After
    public void normalOperation() {
        SecurityEngine.initialize(false);
    }

    @Test
    public void generatedKeysPassThePairwiseTestsAndWorkWithTheJdk() throws Exception {
        // State 1 is the one SecurityEngine.initialize(true) holds while it runs the self-tests;
        // the pairwise tests run in it as in FIPS mode. The module's JAR authentication cannot
        // pass in a build here, so the test sets it directly.
        Field state = SecurityEngine.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, 1);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", TestProviders.entrust());
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        assertEquals(1, SecurityEngine.getState());

        byte[] data = {1, 2, 3};
        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signer.initSign(keys.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
                new X509EncodedKeySpec(keys.getPublic().getEncoded())));
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }
}
