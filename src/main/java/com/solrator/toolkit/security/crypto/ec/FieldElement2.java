/*
 * Abstract base for field elements bound to a curve, with arithmetic done in place on the receiver
 * or written into a passed element. Subclasses supply the arithmetic, equality, hashing and
 * BigInteger conversion; toString prints the value in hexadecimal.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

abstract class FieldElement2
{
    final CurveBase curve;

    FieldElement2(final CurveBase curve)
    {
        this.curve = curve;
    }

    abstract void add(final FieldElement2 element2);
    abstract void multiply(final FieldElement2 element1, final FieldElement2 element2);
    abstract void square(final FieldElement2 element);
    abstract void twice();

    @Override
    public abstract boolean equals(final Object o);

    @Override
    public abstract int hashCode();

    abstract boolean isZero();

    abstract void assign(final FieldElement2 element);

    abstract void fromBigInteger(final BigInteger i);

    abstract BigInteger toBigInteger();

    @Override
    public final String toString()
    {
        return toBigInteger().toString(16);
    }
}
