package com.solrator.toolkit.util;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Small helpers of the toolkit's cryptographic code: byte array copy and comparison, bit lengths,
 * unsigned magnitudes and the enhanced Miller-Rabin test.
 */
public final class CryptoUtils {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private CryptoUtils() {
    }

    /**
     * Copies <code>length</code> bytes, as System.arraycopy does.
     */
    public static void arraycopy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    /**
     * Compares two arrays in time that depends only on their lengths, not on where they differ.
     *
     * @return true if both hold the same bytes; false if they differ or either is null
     */
    public static boolean isEqual(byte[] a, byte[] b) {
        // Two nulls give false here, not true.
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(a, b);
    }

    /**
     * @return the number of significant bits of the word read as unsigned, 0 for 0 and 32 when the
     *         top bit is set
     */
    public static int bitLength(int word) {
        // Negative words count as unsigned: 5 gives 3, 0x80000000 gives 32.
        return 32 - Integer.numberOfLeadingZeros(word);
    }

    /**
     * @return the absolute value as unsigned big-endian bytes without a sign byte; zero gives one
     *         zero byte
     */
    public static byte[] getMagnitude(BigInteger value) {
        byte[] bytes = value.abs().toByteArray();
        // toByteArray adds a leading zero byte when the top bit is set: 128 gives {0x00, 0x80},
        // returned as {0x80}. The length check keeps zero as one zero byte.
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] magnitude = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, magnitude, 0, magnitude.length);
            // The longer array held the value too, so it is zeroed before being dropped.
            SecureUtils.wipe(bytes);
            return magnitude;
        }
        return bytes;
    }

    /**
     * The enhanced Miller-Rabin probabilistic primality test of FIPS 186-4, C.3.2.
     *
     * @param w the odd candidate, at least 3
     * @param iterations the number of rounds, each with a fresh random base
     * @param random the source of the bases
     * @return {@link BigInteger#ZERO} if w is probably prime; otherwise w is composite and the
     *         result is a non-trivial factor of w when a round finds one, or
     *         {@link BigInteger#ONE} when w is composite and not a power of a prime
     * @exception InvalidParameterException if w is even or below 3, or iterations is below 1
     */
    public static BigInteger enhancedMillerRabin(BigInteger w, int iterations, SecureRandom random) {
        // Bit 0 clear means w is even.
        if (w.compareTo(BigInteger.valueOf(3)) < 0 || !w.testBit(0)) {
            throw new InvalidParameterException("The Miller-Rabin candidate must be odd and at least 3");
        }
        if (iterations < 1) {
            throw new InvalidParameterException("At least one Miller-Rabin iteration is required");
        }
        BigInteger wMinus1 = w.subtract(BigInteger.ONE);
        // For w = 3, w - 1 is 2, so no base lies strictly between 1 and 2.
        if (wMinus1.equals(TWO)) {
            // 3 leaves no base b with 1 < b < w - 1; it is prime
            return BigInteger.ZERO;
        }
        // w - 1 = 2^a * m with m odd
        int a = wMinus1.getLowestSetBit();
        // Example: w = 13 gives w - 1 = 12 = 2^2 * 3, so a = 2 and m = 3.
        BigInteger m = wMinus1.shiftRight(a);
        int wlen = w.bitLength();

        for (int i = 0; i < iterations; i++) {
            // a random b with 1 < b < w - 1
            BigInteger b;
            do {
                // Draws are uniform below 2^wlen and are drawn again until they fall inside the
                // range.
                b = new BigInteger(wlen, random);
            } while (b.compareTo(BigInteger.ONE) <= 0 || b.compareTo(wMinus1) >= 0);

            // A base that shares a factor with w proves w composite at once, and the gcd is that
            // factor.
            BigInteger g = b.gcd(w);
            if (g.compareTo(BigInteger.ONE) > 0) {
                return g;
            }
            BigInteger z = b.modPow(m, w);
            // b^m equal to 1 or w - 1 passes this round.
            if (z.equals(BigInteger.ONE) || z.equals(wMinus1)) {
                continue;
            }
            // square up to a times; reaching w - 1 passes the round, reaching 1 first (or never
            // reaching w - 1) proves w composite
            BigInteger x = z;
            boolean passed = false;
            for (int j = 1; j <= a; j++) {
                x = z;
                z = x.modPow(TWO, w);
                // At j = a the square is b^(w-1), which must be 1; reaching w - 1 there does not
                // pass.
                if (j < a && z.equals(wMinus1)) {
                    passed = true;
                    break;
                }
                // x keeps the previous value, which was neither 1 nor w - 1, so it is a
                // non-trivial square root of 1.
                if (z.equals(BigInteger.ONE)) {
                    break;
                }
            }
            if (passed) {
                continue;
            }
            // z never reached 1, so b^(w-1) is not 1; x takes that value, as the standard's Fermat
            // branch does.
            if (!z.equals(BigInteger.ONE)) {
                x = z;
            }
            // x is a square root of 1 other than +-1 (or the Fermat test failed): x - 1 may
            // share a factor with w
            g = x.subtract(BigInteger.ONE).gcd(w);
            if (g.compareTo(BigInteger.ONE) > 0) {
                return g;
            }
            // A failed round ends the test, and no further rounds are run.
            return BigInteger.ONE;
        }
        return BigInteger.ZERO;
    }
}
