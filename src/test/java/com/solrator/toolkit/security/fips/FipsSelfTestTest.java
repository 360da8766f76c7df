package com.solrator.toolkit.security.fips;

import static org.junit.Assert.*;

import com.solrator.toolkit.security.provider.EntrustFIPSInitializer;
import com.solrator.toolkit.security.provider.TestProviders;

import org.junit.After;
import org.junit.Test;

/**
 * The FIPS initializer provider runs the power-up self-tests. The known answer tests pass; the
 * authentication of the module's JAR files comes last and cannot pass in a build here (the
 * classes are not in the signed JARs whose manifests carry the module's MAC), so the module ends
 * in its error state and refuses cryptographic operations.
 */
public class FipsSelfTestTest {

    @After
    public void normalOperation() {
        SecurityEngine.initialize(false);
    }

    @Test
    public void knownAnswerTestsPassAndUnauthenticatedModuleIsRefused() {
        TestProviders.entrust();
        try {
            new EntrustFIPSInitializer();
            fail("the module's JAR files cannot be authenticated here");
        } catch (Fips140ErrorStateException e) {
            fail("a known answer test failed: " + e.getMessage());
        } catch (SecurityException e) {
            assertEquals("FIPS 140 cryptographic module authentication FAILED", e.getMessage());
        }
        assertEquals(3, SecurityEngine.getState());
        try {
            SecurityEngine.assertCryptoOperationsAllowed();
            fail("the module must refuse cryptographic operations");
        } catch (Fips140ErrorStateException expected) {
        }
    }
}
