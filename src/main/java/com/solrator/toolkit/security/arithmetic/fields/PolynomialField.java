package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * Polynomial field for field elements in GF(2^m) having a polynomial basis.
 * Internally this class also keeps the basis as an array of longs, 
 * that is an array of 64 bit blocks. 
 */
public class PolynomialField implements Field
{
	/**
	 * Use the BigInteger basis to generate the polynomial.
	 * The irreducibility of the polynomial is not tested at this point.
	 */
	public PolynomialField(BigInteger basis) 
	{
		if (basis.compareTo(zero) <= 0) 
		{
			throw new IllegalArgumentException();
		}
		this.basis = basis;
		// The degree m is the index of the top bit, e.g. z^163+z^7+z^6+z^3+1 gives 163.
		degree = this.basis.bitLength() -1;

		// The bits 0..m need m+1 positions, so m = 64 already takes two words.
		wordCount = ((this.degree) / 64) + 1;
		words = new long[wordCount];
		int i = 0;
		while (basis.bitLength() != 0) 
		{
			// longValue takes the low 64 bits, so words[0] holds the least significant word.
			words[i] = basis.longValue();
			i++;
			basis = basis.shiftRight(64);
		}
		BigInteger basis2 = this.basis;
		// These are the exponents of the set bits, highest first, e.g. {163, 7, 6, 3, 0}. The
		// basis is positive, so the loop runs at least once.
		exponents = new int[this.basis.bitCount()];
		i=0;
		do 
		{
			exponents[i] = basis2.bitLength()-1;
			basis2 = basis2.clearBit(exponents[i]);
			i++;
		} while (basis2.bitLength() != 0);
	}
	

	// field elements
	
	public FieldElement getZeroElement()
	{
	    return new Polynomial(zero, this);
	}
	
	public FieldElement getOneElement()
	{
	    return new Polynomial(one, this);
	}
	
	public BigInteger getNumberOfElements()
	{
	    // the number of elements is 2^m
	    return one.shiftLeft(degree);
	}
	
	// miscellaneous
	
	public String getFieldType()
	{
	    return "polynomial_field";
	}
	
	public BigInteger getBasis()
	{
		return basis;
	} 
	
	public boolean equals(Object obj)
	{
		if (obj == this) 
		{
			return true;
		}
		if (obj == null) 
		{
			return false;
		}
		if (!(obj instanceof PolynomialField)) 
		{
			return false;
		}
		PolynomialField pf = (PolynomialField) obj;
		// Two PolynomialField objects are equal when their reduction polynomials have the same
		// value.
		return (basis.compareTo(pf.basis) == 0);
	}
	
	public ASN1Object toASN1Object()
		throws IllegalStateException
	{
		int bc = basis.bitCount();
		// Clearing the top term leaves the middle terms and the constant; the highest remaining
		// bits are the middle exponents.
		BigInteger basis2 = basis.clearBit(degree);
		ObjectID type;
		ASN1Object param = null;
		SEQUENCE seq = null;
		if ( bc == 5) 
		{
			// we have a pentanomial
			type = FieldFactory.PP_BASIS_OID;
			// now compute the three bits for the last three terms
			int[] exponents = new int[3]; 
			int index = 3;
			// The array is filled from index 2 down, so the exponents end in ascending order, e.g.
			// {3, 6, 7}.
			while (index-- != 0) 
			{
				exponents[index] = basis2.bitLength()-1;
				basis2 = basis2.clearBit(exponents[index]);
			}
			seq = new SEQUENCE();
			index = -1;
			try 
			{
				while (++index < 3) 
				{
					seq.addComponent(new INTEGER(exponents[index]));
				}
				param = seq;
			} 
			catch (IllegalStateException e) 
			{
				throw e;
			}
		} 
		else 
		if (bc == 3) 
		{
			// we have a trinomial
			type = FieldFactory.TP_BASIS_OID;
			param = new INTEGER(basis2.bitLength()-1);
		} 
		else 
		{
			// Only polynomials with three or five terms have an encoding here.
			throw new IllegalStateException ("basis is neither trinomial nor pentanomial");
		}
		// now assemble the parameter seq
		seq = new SEQUENCE ();
		seq.addComponent(new INTEGER(degree));
		seq.addComponent(type);
		seq.addComponent(param);
		SEQUENCE fieldSeq = new SEQUENCE();
		fieldSeq.addComponent(FieldFactory.CHARACTERISTIC_TWO_FIELD_OID);
		fieldSeq.addComponent(seq);
		return fieldSeq;
	}
	
	public String toString() 
	{
		return basis.toString(16);
	}


	// internal declarations
	final static BigInteger zero = BigInteger.valueOf(0);
	final static BigInteger one = BigInteger.valueOf(1);

	// internal fields
	int degree;
	BigInteger basis;
	long[] words;
	int wordCount;
	int[] exponents;

	public int getFieldSize() {
		return (this.degree);
	}
}
