/*
 * Extends field elements with subtraction, one, comparison and inversion modulo the curve's prime;
 * invert converts to BigInteger, uses modInverse and stores into result.
 */
package com.solrator.toolkit.security.crypto.ec;

abstract class ModularElement extends FieldElement2
{
    final BaseEcCurve curve;

    ModularElement(final BaseEcCurve curve)
    {
        super(curve);
        this.curve = curve;
    }

    abstract void subtract(final FieldElement2 element2);
    abstract void setOne();

    final void invert(final FieldElement2 result)
    {
        // BigInteger.modInverse throws ArithmeticException when no inverse exists, as for zero.
        result.fromBigInteger(toBigInteger().modInverse(curve.prime));
    }

    abstract boolean isGreaterOrEqual(final FieldElement2 e2);
}
