package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/**
 * A class with methods for the creation of field element objects.
 */
public class FieldElementFactory
{	
	/**
	 * Create a field element from a byte string.
	 * @param b the byte string to create the field element from.
	 * @param field the field where the field element will be in
	 * @return An instance of a class implementing the interface FieldElement
	 */
	 
	public static FieldElement getInstance(byte[] b, Field field)
		throws CodingException, IllegalArgumentException
	{
	    return createElement(b, field); 
	}
	
	/**
	 * Generate a field element from an ASN1Object. This method is needed e.g. when
	 * reading a field element from a certificate.  
	 * The ASN1Object must be of type OCTET STRING.
	 * @param o the ASN1Object containing the field element
	 * @param field the field where the field element will be in
	 * @return An instance of a class implementing the interface FieldElement
	 */ 
	public static FieldElement getInstance(ASN1Object o, Field field)
		throws CodingException, IllegalArgumentException
	{
	    // An ASN1Object that is not an OCTET STRING fails with a ClassCastException, not with a
	    // CodingException.
	    return createElement(((byte[]) ((OCTET_STRING) o).getValue()), field);
	}
	
	// internal generator method
	private static FieldElement createElement(byte[] b, Field field)
		throws CodingException, IllegalArgumentException
	{
	    FieldElement elem = null;
	    // The bytes are read as an unsigned big-endian number, so {0x80} gives 128, not -128, and
	    // an empty array gives zero.
	    BigInteger x = new BigInteger(1, b);
	    
		if (field instanceof GFp) 
		{	
			// prime field 
			elem = new GFpElement (x, (GFp) field);
		} 
		else if (field instanceof PolynomialField) 
		{
			// polynomial field	
			elem = new Polynomial (x, (PolynomialField) field);
		}
		else 
		{  
		    // Only GFp and PolynomialField are accepted; any other Field implementation is
		    // rejected.
		    throw new IllegalArgumentException ("unknown field implementation");
		}

	    return elem; 
	}
}
