package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.provider.TestProviders;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

import static com.solrator.toolkit.security.crypto.signature.RsaSignatureTest.signAndVerify;

/**
 * SHA1withDSA through the provider, checked against the JDK's: one signs, the other verifies.
 */
public class DsaSignatureTest {

    @Test
    public void sha1WithDsaBothWays() throws Exception {
        Signature ours = Signature.getInstance("SHA1withDSA", TestProviders.entrust());
        Signature jdk = Signature.getInstance("SHA1withDSA", "SUN");
        // The keys come from the JDK, so the provider must take keys it did not generate.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
        // the JDK allows SHA-1 with DSA keys of up to 1024 bits
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        signAndVerify(ours, jdk, keys.getPrivate(), keys.getPublic());
        // The roles are swapped, so each implementation both signs and verifies.
        signAndVerify(jdk, ours, keys.getPrivate(), keys.getPublic());
    }
}
