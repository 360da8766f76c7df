/*
 * Supplies the GF(2^m) field elements on which the affine point arithmetic of ECPointMultiplier
 * runs. The constructor reads the reduction polynomial from the curve's ECFieldF2m, keeps its bit
 * length, and precomputes the polynomial's products with the polynomials 0 to 15 together with a
 * scratch element. The three factory methods then create elements sized to fieldSize.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECParameterSpec;

/**
 * The <B>F2mECPointMultiplier</B> provides point arithmetic
 * for elliptic curves over GF(2^m).
 *<P>
 **/
final class F2mECPointMultiplier extends ECPointMultiplier
{
    /**
     * The powers of two from 2^0 to 2^31.
     **/
    static final int[] powersOfTwo =
    {
        0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80,
        0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000,
        0x8000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000,
        0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000,
        0x4000000, 0x8000000, 0x10000000, 0x20000000,
        0x40000000, 0x80000000
    };

    /**
     * The reduction polynomial as a field element.
     **/
    F2mFieldElement generator;

    /**
     * The products of the reduction polynomial with the
     * polynomials 0 to 15.
     **/
    F2mFieldElement[] powers;

    /**
     * The bit length of the reduction polynomial.
     **/
    int degree;

    /**
     * Scratch element.
     **/
    F2mFieldElement scratch;

    F2mECPointMultiplier(
        ECParameterSpec params)
    {
        // Runs before this class's fields are set, and the superclass already calls newFieldZero
        // and fromBigInteger from here; those only depend on fieldSize, which the superclass
        // assigns first.
        super(params);

        // The cast throws ClassCastException for a prime-field curve, so only GF(2^m) parameters
        // can be used.
        ECFieldF2m field = (ECFieldF2m)params.getCurve().getField();
        BigInteger reductionPolynomial = field.getReductionPolynomial();

        // The bit length is one more than the polynomial's degree; for x^163 + x^7 + x^6 + x^3 + 1
        // it is 164.
        degree = reductionPolynomial.bitLength();

        generator = new F2mFieldElement(this, reductionPolynomial, degree);

        powers = new F2mFieldElement[16];

        // Product with the zero polynomial, created with only a size, as newFieldZero does.
        powers[0] = new F2mFieldElement(this, degree);
        powers[1] = generator;

        // Each doubled entry is created one size larger than its source, so that the shifted value
        // fits.
        powers[2] = new F2mFieldElement(this, generator.toBigInteger(), degree + 1);
        powers[2].twice();

        powers[3] = new F2mFieldElement(this, powers[2]);
        // Entries whose index has several set bits are sums of the entries for those bits; for
        // example, 13 = 8 + 5 gives powers[13] = powers[8] + powers[5].
        powers[3].add(powers[1]);

        powers[4] = new F2mFieldElement(this, powers[2].toBigInteger(), degree + 2);
        powers[4].twice();

        powers[5] = new F2mFieldElement(this, powers[4]);
        powers[5].add(powers[1]);

        powers[6] = new F2mFieldElement(this, powers[4]);
        powers[6].add(powers[2]);

        powers[7] = new F2mFieldElement(this, powers[4]);
        powers[7].add(powers[3]);

        powers[8] = new F2mFieldElement(this, powers[4].toBigInteger(), degree + 3);
        powers[8].twice();

        powers[9] = new F2mFieldElement(this, powers[8]);
        powers[9].add(powers[1]);

        powers[10] = new F2mFieldElement(this, powers[8]);
        powers[10].add(powers[2]);

        powers[11] = new F2mFieldElement(this, powers[8]);
        powers[11].add(powers[3]);

        powers[12] = new F2mFieldElement(this, powers[8]);
        powers[12].add(powers[4]);

        powers[13] = new F2mFieldElement(this, powers[8]);
        powers[13].add(powers[5]);

        powers[14] = new F2mFieldElement(this, powers[8]);
        powers[14].add(powers[6]);

        powers[15] = new F2mFieldElement(this, powers[8]);
        powers[15].add(powers[7]);

        // Sized from fieldSize; with fieldSize 163, (31 + 163) << 1 gives 388.
        scratch = new F2mFieldElement(this, (31 + fieldSize) << 1);
    }

    @Override
    F2mFieldElement newFieldZero()
    {
        return new F2mFieldElement(this, fieldSize);
    }

    @Override
    F2mFieldElement fromElement(FieldElement2 element)
    {
        return new F2mFieldElement(this, element);
    }

    @Override
    F2mFieldElement fromBigInteger(BigInteger x)
    {
        return new F2mFieldElement(this, x, fieldSize);
    }
}
