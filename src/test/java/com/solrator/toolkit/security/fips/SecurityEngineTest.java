package com.solrator.toolkit.security.fips;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SecurityEngineTest {

    @After
    public void leaveTheErrorState() {
        SecurityEngine.initialize(false);
    }

    @Test
    public void refusesCryptoInTheErrorState() {
        SecurityEngine.assertCryptoOperationsAllowed();
        SecurityEngine.setErrorState("RNG Continuous Test Failed");
        assertEquals(3, SecurityEngine.getState());
        try {
            SecurityEngine.assertCryptoOperationsAllowed();
            fail("an operation in the error state must be refused");
        } catch (Fips140ErrorStateException expected) {
            assertTrue(expected.getMessage().contains("RNG Continuous Test Failed"));
        }

        // only initializing the module again leaves the error state
        SecurityEngine.initialize(false);
        assertEquals(0, SecurityEngine.getState());
        assertFalse(SecurityEngine.isInFIPSMode());
        SecurityEngine.assertCryptoOperationsAllowed();
    }
}
