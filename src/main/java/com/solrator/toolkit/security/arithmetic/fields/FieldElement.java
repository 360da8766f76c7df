package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

/**
 * Interface for field elements. This interface provides basic arithmetic
 * operations on field elements like addition, multiplication and division.
 */
public interface FieldElement
{
	/**
	 * @return the field to which this element belongs
	 */
	public Field getField();
	
	// The arithmetic operations
	public FieldElement add(FieldElement e) throws IllegalArgumentException;
	/**
	 * In GFpElement these throw IllegalArgumentException when the argument's field differs and
	 * return a new element, reduced into the field.
	 */
	public FieldElement subtract(FieldElement e) throws IllegalArgumentException;
	public FieldElement multiply(FieldElement e) throws IllegalArgumentException;
	/**
	 * @throws ArithmeticException if this field element is zero
	 */  
	public FieldElement multiplicativeInverse() throws ArithmeticException;
	/**
	 * In GFpElement a negative exponent goes through BigInteger.modPow, which throws
	 * ArithmeticException unless the element is invertible.
	 */
	public FieldElement exponentiate(BigInteger exponent);
	
	// miscellaneous
	/**
	 * Tests for equality. The parameter has to be an instance of this class and
	 * both elements have to be in the same field.
	 */
	public boolean equals(Object o);
	
	/**
	 * For fields of characteristic two, this method returns the element as a bit
	 * string, where the polynomial representation is a(z-1) + ... + a(0), and 
	 * the i-th bit is a(i). For prime fields, the element is represented as an
	 * standard integer. This method is used internally when elements are written
	 * to an ASN1 object.
	 * @return The bit string representation of this field element, as an BigInteger
	 */  
	public BigInteger getBigInteger();
	
	/**
	 * Writes an the element as an ASN1Object of the type OCTET STRING, where 
	 * the first octet contains the most significant 8-bit byte of the binary 
	 * string.  The last octet contains the least significant 8-bit byte of the
	 * binary string.  The parameters are computed as: p(z-1) + ... + p(0). 
	 * An integer encoded in the manner described is called FieldElement.
	 *   
	 * Example: field element x^520 + x^8 + 1 is encoded as a sequence of 66 
	 * octets where
	 * the first octet contains the value 8 and the last octet contains the 
	 * value 1.
	 */
	public ASN1Object toASN1Object();
	
	public String toString();
}
