package com.solrator.toolkit.util;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Test;

public class CryptoUtilsTest {

    @Test
    public void millerRabinSeparatesPrimesFromComposites() {
        SecureRandom random = new SecureRandom();
        BigInteger prime = BigInteger.ONE.shiftLeft(127).subtract(BigInteger.ONE); // 2^127 - 1
        assertEquals(BigInteger.ZERO, CryptoUtils.enhancedMillerRabin(prime, 20, random));
        // 561 = 3 * 11 * 17 fools the Fermat test; the result is a factor or ONE, never ZERO
        // (with 20 rounds, ten strong liars among 558 bases can't all be drawn)
        BigInteger carmichael = BigInteger.valueOf(561);
        BigInteger r = CryptoUtils.enhancedMillerRabin(carmichael, 20, random);
        assertTrue(r.equals(BigInteger.ONE) || (r.compareTo(BigInteger.ONE) > 0
                   && carmichael.mod(r).signum() == 0 && r.compareTo(carmichael) < 0));
    }
}
