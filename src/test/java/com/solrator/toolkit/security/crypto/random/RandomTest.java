package com.solrator.toolkit.security.crypto.random;

import static org.junit.Assert.*;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.TestProviders;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The random number generators: the DRBG seeds each instance apart, the continuous test catches a
 * generator that repeats itself, and the known answer tests pass.
 */
public class RandomTest {

    @After
    public void normalOperation() {
        SecurityEngine.initialize(false);
    }

    @Test
    public void drbgInstancesDiffer() throws Exception {
        Provider provider = TestProviders.entrust();
        byte[] first = new byte[64];
        byte[] second = new byte[64];
        SecureRandom.getInstance("DRBGusingSHA512", provider).nextBytes(first);
        SecureRandom.getInstance("DRBGusingSHA512", provider).nextBytes(second);
        assertFalse(Arrays.equals(first, second));
        assertFalse(Arrays.equals(new byte[64], first));
    }

    @Test
    public void continuousTestCatchesARepeatedBlock() throws Exception {
        SecurityEngine.initialize(false);
        FIPS140_2Compliant stuck = new FIPS140_2Compliant() {
            byte[] nextBlock() {
                return new byte[8];
            }

            int getBlockSize() {
                return 8;
            }

            protected void engineSetSeed(byte[] seed) {
            }
        };
        SecureRandom random = new SecureRandom(stuck, null) {
        };
        random.nextBytes(new byte[16]);
        assertEquals("outside FIPS mode the test does not run", 0, SecurityEngine.getState());

        // State 1 is the one SecurityEngine.initialize(true) holds while it runs the self-tests;
        // the continuous test runs in it as in FIPS mode. The module's JAR authentication cannot
        // pass in a build here, so the test sets it directly.
        Field state = SecurityEngine.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, 1);
        random.nextBytes(new byte[16]);
        assertEquals(3, SecurityEngine.getState());
    }

    /**
     * Samples 2, then 1 nine times, then 3, 4, 5 and so on: the nine 1s share one bin, so the
     * estimate first reaches one bit at the 52nd sample.
     */
    @Test
    public void timingCollectorCountsRepeatsInOneBin() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        TimingEntropyCollector collector = new TimingEntropyCollector(1, output, 0) {
            private long count;

            long nextSample() {
                count++;
                return count == 1 ? 2 : count <= 10 ? 1 : count - 8;
            }
        };
        collector.run();
        assertEquals(52 * 8, output.size());
    }

    @Test
    public void knownAnswerTestsPass() {
        TestProviders.entrust();
        FIPS186_2usingSHA1.runFipsKat();
        X9_31using3DES.runFipsKat();
        X9_31usingAES256.runFipsKat();
        assertEquals(0, SecurityEngine.getState());
    }
}
