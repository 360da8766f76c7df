package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * Implementation of the prime field.
 */

public class GFp implements Field
{
	private BigInteger numberOfElements;
	
	
	/**
	 * Elements are computed mod the given number. The given number not explicitly tested for
	 * primality at this stage.
	 * @param p the prime
	 */  
	public GFp(BigInteger p)
	{
		// The prime is stored as given, and every GFpElement of this field uses it as its modulus.
		numberOfElements = p;
	}
	
	
	// field elements

	public FieldElement getZeroElement()
	{
		return new GFpElement(BigInteger.valueOf(0), this);
	}
	
	public FieldElement getOneElement()
	{
		return new GFpElement(BigInteger.valueOf(1), this);
	}
	
	public BigInteger getNumberOfElements()
	{
		return numberOfElements;
	}
	
	
	// miscellaneous
	
	public String getFieldType()
	{
		return "prime field";
	}
	
	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE ();
		seq.addComponent(FieldFactory.PRIME_FIELD_OID);
		seq.addComponent(new INTEGER (numberOfElements));
		return seq;
	}
	
	public boolean equals(Object field)
	{
		if (field instanceof GFp) 
		{
			// Two GFp objects are equal when their primes have the same value.
			if (!numberOfElements.equals(((GFp)field).getNumberOfElements())) 
			{
				return false;
			}
		} 
		else 
		{
			return false;
		}
		return true;
	}
	
	public String toString() 
	{
		return ("prime field, the prime is: " + numberOfElements.toString(16));
	}

	public int getFieldSize() 
    {
		// This is the bit length of p, e.g. 256 for a 256-bit prime.
		return (numberOfElements.bitLength());
	}
}
