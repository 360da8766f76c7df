package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/**
 * An element of GF(2^m) in polynomial basis: a polynomial over GF(2) of degree less than m, held
 * as a BigInteger whose bit i is the coefficient of x^i, reduced modulo the field's basis
 * polynomial.
 * <p>
 * Besides the methods of FieldElement, which return new elements, the set methods change this
 * element in place.
 */
public class Polynomial implements FieldElement
{
	private BigInteger value;
	private PolynomialField field;

	public Polynomial(BigInteger x, PolynomialField field) throws IllegalArgumentException
	{
		if (x.signum() < 0)
		{
			throw new IllegalArgumentException("A polynomial cannot be negative.");
		}
		this.field = field;
		// Every element is kept reduced, so its degree stays below the field degree m.
		value = reduce(x);
	}

	public Polynomial(Polynomial other)
	{
		this.field = other.field;
		// Sharing the BigInteger is enough: it is immutable, and the set methods replace value
		// rather than change it.
		this.value = other.value;
	}

	public Field getField()
	{
		return field;
	}

	public BigInteger getBigInteger()
	{
		return value;
	}

	// arithmetics
	public FieldElement add(FieldElement e) throws IllegalArgumentException
	{
		Polynomial sum = new Polynomial(this);
		sum.setAdd(check(e));
		return sum;
	}

	/**
	 * Subtraction is addition in characteristic 2.
	 */
	public FieldElement subtract(FieldElement e) throws IllegalArgumentException
	{
		return add(e);
	}

	public FieldElement multiply(FieldElement e) throws IllegalArgumentException
	{
		Polynomial product = new Polynomial(this);
		product.setMultiply(check(e));
		return product;
	}

	public FieldElement multiplicativeInverse() throws ArithmeticException
	{
		Polynomial inverse = new Polynomial(this);
		inverse.setMultiplicativeInverse();
		return inverse;
	}

	public FieldElement exponentiate(BigInteger exponent)
	{
		Polynomial result = (Polynomial) field.getOneElement();
		Polynomial base = new Polynomial(this);
		// Right-to-left square-and-multiply. Exponent 5 (binary 101) multiplies in base^1 and
		// base^4. Exponent 0 leaves the one element.
		for (int i = 0; i < exponent.bitLength(); i++)
		{
			if (exponent.testBit(i))
			{
				result.setMultiply(base);
			}
			base.setMultiply(base);
		}
		return result;
	}

	/**
	 * this = this + p
	 */
	public void setAdd(Polynomial p)
	{
		// Coefficients add mod 2, which is XOR. The degree cannot rise, so no reduction is needed.
		value = value.xor(p.value);
	}

	/**
	 * this = this * p mod basis
	 */
	public void setMultiply(Polynomial p)
	{
		BigInteger a = value;
		BigInteger b = p.value;
		BigInteger r = BigInteger.ZERO;
		// Horner from b's top bit: r is multiplied by x and reduced, then a is added if the bit is
		// set. r stays below degree m because a is reduced. A zero b gives zero.
		for (int i = b.bitLength() - 1; i >= 0; i--)
		{
			r = r.shiftLeft(1);
			if (r.testBit(field.degree))
			{
				r = r.xor(field.basis);
			}
			if (b.testBit(i))
			{
				r = r.xor(a);
			}
		}
		value = r;
	}

	/**
	 * this = this^-1 mod basis, by the extended Euclidean algorithm over GF(2)[x].
	 *
	 * @exception ArithmeticException if this is zero
	 */
	public void setMultiplicativeInverse() throws ArithmeticException
	{
		if (value.signum() == 0)
		{
			throw new ArithmeticException("Can't compute an multiplicative inverse for zero.");
		}
		BigInteger u = value;
		BigInteger v = field.basis;
		BigInteger g1 = BigInteger.ONE;
		BigInteger g2 = BigInteger.ZERO;
		// Invariant: g1 * this = u and g2 * this = v, mod basis. It holds at the start (1 * this =
		// u, 0 = basis) and after each step, so g1 is the inverse when u reaches 1.
		while (!u.equals(BigInteger.ONE))
		{
			if (u.signum() == 0)
			{
				throw new ArithmeticException("The polynomial has no inverse; the basis is not irreducible.");
			}
			// j is the degree difference. After a swap u has the higher degree, and the XOR below
			// clears u's top bit.
			int j = u.bitLength() - v.bitLength();
			if (j < 0)
			{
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
		// g1 can reach degree m or more, so it is reduced.
		value = reduce(g1);
	}

	/**
	 * this = p
	 */
	public void copy(Polynomial p)
	{
		value = p.value;
	}

	// other methods

	/**
	 * The field element as an octet string of the field's length.
	 */
	public ASN1Object toASN1Object()
	{
		// (m + 7) / 8 bytes, e.g. 21 for m = 163.
		int length = (field.degree + 7) >>> 3;
		byte[] b = value.toByteArray();
		byte[] c = new byte[length];
		int n = Math.min(b.length, length);
		// toByteArray may add a leading zero sign byte. Only the low n bytes are copied,
		// right-aligned, which drops that byte and left-pads shorter values with zeros.
		System.arraycopy(b, b.length - n, c, length - n, n);
		return new OCTET_STRING(c);
	}

	public boolean equals(Object o)
	{
		if (o instanceof Polynomial)
		{
			Polynomial p = (Polynomial) o;
			return p.field.equals(field) && p.value.equals(value);
		}
		return false;
	}

	public int hashCode()
	{
		// Uses only value. This agrees with equals, because equal elements have equal values.
		return value.hashCode();
	}

	public String toString()
	{
		String result = "Polynomial is: " + value.toString(16) + "\n";
		result += "Field is: " + this.field.toString();
		return result;
	}

	private Polynomial check(FieldElement e) throws IllegalArgumentException
	{
		if (!(e instanceof Polynomial) || !field.equals(e.getField()))
		{
			throw new IllegalArgumentException("The elements are not in the same field.");
		}
		return (Polynomial) e;
	}

	private BigInteger reduce(BigInteger x)
	{
		while (x.bitLength() > field.degree)
		{
			// Each step XORs the basis under the current top bit to clear it, until the degree is
			// below m.
			x = x.xor(field.basis.shiftLeft(x.bitLength() - 1 - field.degree));
		}
		return x;
	}
}
