/*
 * Holds an elliptic curve whose coefficients are validated and stored here, while the platform's
 * EllipticCurve is given 1 for both. Coefficients are checked against a prime field's range or a
 * binary field's degree, and getA, getB, equals and hashCode all read these stored values instead
 * of the superclass ones.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

public final class InternalEllipticCurve extends EllipticCurve
{

	/**
	 * Prime fields need 0 <= coefficient < p; binary fields need a bit length of at most m; other
	 * field types get only the null check.
	 */
	private static void checkCoefficient(final ECField field, final BigInteger coefficient, final String name)
	{
		if (coefficient == null)
			throw new NullPointerException(name + " is null");
		if (field instanceof ECFieldFp)
		{
			final BigInteger p = ((ECFieldFp) field).getP();
			// compareTo returns 1 only when p is larger, so a coefficient equal to p is rejected
			// as well.
			if (p.compareTo(coefficient) != 1)
				throw new IllegalArgumentException(name + " is too large");
			if (coefficient.signum() == -1)
				throw new IllegalArgumentException(name + " is negative");
		}
		else if (field instanceof ECFieldF2m)
		{
			final int n = ((ECFieldF2m) field).getM();
			if (coefficient.bitLength() > n)
				throw new IllegalArgumentException(name + " is too large");
		}
	}

	InternalEllipticCurve(final ECField field, final BigInteger a, final BigInteger b)
	{
		this(field, a, b, null);
	}

	InternalEllipticCurve(final ECField field, final BigInteger a, final BigInteger b, final byte[] seed)
	{
		super(field, BigInteger.ONE, BigInteger.ONE, seed);
		checkCoefficient(field, a, "first coefficient");
		checkCoefficient(field, b, "second coefficient");
		this.firstCoefficient = a;
		this.secondCoefficient = b;
		// The copy keeps later changes to the caller's array out of equals.
		this.seed = seed == null ? null : seed.clone();
	}

	@Override
	public BigInteger getA()
	{
		return firstCoefficient;
	}

	@Override
	public BigInteger getB()
	{
		return secondCoefficient;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (o instanceof EllipticCurve)
		{
			final EllipticCurve curve = (EllipticCurve) o;
			return getField().equals(curve.getField()) && firstCoefficient.equals(curve.getA())
					&& secondCoefficient.equals(curve.getB()) && Arrays.equals(seed, curve.getSeed());
		}
		else
			return false;
	}

	/**
	 * Java uses only the low five bits of an int shift distance, so a summed distance of 37 shifts
	 * the field hash by 5.
	 */
	@Override
	public int hashCode()
	{
		// the field hash is shifted by the sum of all remaining terms
		return getField().hashCode() << 6 + (firstCoefficient.hashCode() << 4) + (secondCoefficient.hashCode() << 2)
				+ (seed == null ? 0 : seed.length);
	}

	private final BigInteger firstCoefficient;
	private final BigInteger secondCoefficient;
	private final byte seed[];
}
