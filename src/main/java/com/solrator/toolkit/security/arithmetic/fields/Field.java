package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

public interface Field
{
	// field elements
	
	/**
	 * Generate the additive generator of the group (0)
	 * @return The additive generator
	 */ 
	public FieldElement getZeroElement();
	
	/**
	 * Generate the multplicative generator of the group (1)
	 * @return The multiplicative generator
	 */ 
	public FieldElement getOneElement();
	
	/**
	 * Get the number of elements in the group (group order). This method returns
	 * a BigInteger because some groups can be very large.
	 * @return The order of the group
	 */ 
	public BigInteger getNumberOfElements();
	
	
	// miscellaneous
	
	public String getFieldType();
	
	public ASN1Object toASN1Object();
	
	public boolean equals(Object obj);
	
	public String toString();
	
	/**
	 * Bit size of the field: the bit length of the prime for GFp and the degree m for
	 * PolynomialField.
	 */
	public int getFieldSize();
}
