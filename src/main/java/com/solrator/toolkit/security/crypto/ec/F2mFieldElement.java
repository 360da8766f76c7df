package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;

/**
 * An element of the binary field GF(2^m) in polynomial basis, held as a BigInteger whose bit i is
 * the coefficient of x^i. Arithmetic results are reduced modulo the field's reduction polynomial;
 * a value set from outside is kept as given, so the reduction polynomial itself, and its
 * multiples by x, can be held too.
 */
final class F2mFieldElement extends ExtendedElement {

    /**
     * May hold an unreduced value after twice, fromBigInteger or assign, so isZero, equals and
     * hashCode reduce it first.
     */
    private BigInteger value;

    /** The number of bits the element was made for. */
    final int size;

    /** The reduction polynomial f of the field. */
    private final BigInteger modulus;

    F2mFieldElement(final F2mECPointMultiplier curve, final BigInteger value, final int size) {
        super(curve);
        this.size = size;
        // The cast requires a curve over a binary field; a prime-field curve fails here with
        // ClassCastException.
        this.modulus = ((ECFieldF2m) curve.params.getCurve().getField()).getReductionPolynomial();
        this.value = value;
    }

    F2mFieldElement(final F2mECPointMultiplier curve, final int size) {
        this(curve, BigInteger.ZERO, size);
    }

    F2mFieldElement(final F2mECPointMultiplier curve, final FieldElement2 element) {
        this(curve, ((F2mFieldElement) element).value, ((F2mFieldElement) element).size);
    }

    @Override
    void add(final FieldElement2 element) {
        value = value.xor(((F2mFieldElement) element).value);
    }

    @Override
    void multiply(final FieldElement2 element, final FieldElement2 product) {
        ((F2mFieldElement) product).value = multiplyMod(value, ((F2mFieldElement) element).value, modulus);
    }

    @Override
    void square(final FieldElement2 product) {
        ((F2mFieldElement) product).value = multiplyMod(value, value, modulus);
    }

    /** Multiplies by x, without reduction. */
    @Override
    void twice() {
        // The degree can reach m or above; doublePoint or normalize brings it back below m.
        value = value.shiftLeft(1);
    }

    @Override
    void divide(final ExtendedElement divisor, final ExtendedElement quotient) {
        // The divisor is reduced first, so a held f counts as zero and invert throws
        // ArithmeticException.
        BigInteger inverse = invert(reduce(((F2mFieldElement) divisor).value, modulus), modulus);
        ((F2mFieldElement) quotient).value = multiplyMod(value, inverse, modulus);
    }

    @Override
    void addOne() {
        // Adding 1 in GF(2) flips the x^0 coefficient, reduced value or not.
        value = value.flipBit(0);
    }

    /** Multiplies by x modulo f. */
    @Override
    void doublePoint() {
        value = reduce(value.shiftLeft(1), modulus);
    }

    /** Sets this element to the sum of the two. */
    @Override
    void addPoints(final ExtendedElement e1, final ExtendedElement e2) {
        value = ((F2mFieldElement) e1).value.xor(((F2mFieldElement) e2).value);
    }

    /** Reduces the value modulo f. */
    @Override
    void normalize() {
        value = reduce(value, modulus);
    }

    @Override
    boolean isZero() {
        return reduce(value, modulus).signum() == 0;
    }

    @Override
    void assign(final FieldElement2 element) {
        value = ((F2mFieldElement) element).value;
    }

    @Override
    void fromBigInteger(final BigInteger i) {
        value = i;
    }

    @Override
    BigInteger toBigInteger() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        // Both sides are reduced, so f and zero compare equal; hashCode reduces the same way to
        // stay consistent.
        return o instanceof F2mFieldElement
                && reduce(value, modulus).equals(reduce(((F2mFieldElement) o).value, modulus));
    }

    @Override
    public int hashCode() {
        return reduce(value, modulus).hashCode();
    }

    /** a * b modulo f, for a of lower degree than f. */
    static BigInteger multiplyMod(BigInteger a, BigInteger b, BigInteger f) {
        // b may have any degree: by Horner's rule r stays below degree m after every step. With f
        // = 0b1011, a = 0b10 and b = 0b100, x^3 reduces to 0b011.
        int m = f.bitLength() - 1;
        a = reduce(a, f);
        BigInteger r = BigInteger.ZERO;
        for (int i = b.bitLength() - 1; i >= 0; i--) {
            r = r.shiftLeft(1);
            if (r.testBit(m)) {
                r = r.xor(f);
            }
            if (b.testBit(i)) {
                r = r.xor(a);
            }
        }
        return r;
    }

    /** a modulo f. */
    static BigInteger reduce(BigInteger a, BigInteger f) {
        int m = f.bitLength() - 1;
        // Each step clears the top bit; 0b1000 mod 0b1011 is 0b011.
        while (a.bitLength() > m) {
            a = a.xor(f.shiftLeft(a.bitLength() - 1 - m));
        }
        return a;
    }

    /** The inverse of a non-zero a modulo f (extended Euclidean algorithm over GF(2)[x]). */
    static BigInteger invert(BigInteger a, BigInteger f) {
        if (a.signum() == 0) {
            throw new ArithmeticException("Zero has no inverse");
        }
        BigInteger u = a;
        BigInteger v = f;
        BigInteger g1 = BigInteger.ONE;
        BigInteger g2 = BigInteger.ZERO;
        // Invariant: g1 * a = u and g2 * a = v modulo f. The swap keeps the shift j non-negative.
        while (!u.equals(BigInteger.ONE)) {
            // u reaches zero only if a and f share a factor, which an irreducible f rules out for
            // a non-zero reduced a.
            if (u.signum() == 0) {
                throw new ArithmeticException("The element has no inverse");
            }
            int j = u.bitLength() - v.bitLength();
            if (j < 0) {
                BigInteger t = u;
                u = v;
                v = t;
                t = g1;
                g1 = g2;
                g2 = t;
                j = -j;
            }
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        // g1 can have degree m or above, so it is reduced before it is returned.
        return reduce(g1, f);
    }
}
