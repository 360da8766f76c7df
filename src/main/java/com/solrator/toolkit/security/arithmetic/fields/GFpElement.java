/*
 * Holds a residue modulo the prime of a GFp field. Each arithmetic method checks that the
 * operand's field equals this one, combines the raw BigInteger values and passes the result to the
 * constructor. The constructor reduces it back into range, so the operations do no reduction of
 * their own. No method changes an element after construction.
 */
package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/**
 * This class implements a field element of an prime field.
 * @see GFp 
 */
public class GFpElement implements FieldElement
{
	/**
	 * Kept in the range 0 to modulus-1 by the constructor, which every other method relies on.
	 */
	private BigInteger value;
	private BigInteger modulus;
	private GFp  field;

	static BigInteger zero = BigInteger.valueOf(0);
	static BigInteger one = BigInteger.valueOf(1);
	
	public GFpElement(BigInteger x, Field field) throws IllegalArgumentException
	{
		
	    if (!(field instanceof GFp)) 
		{
		    throw new IllegalArgumentException("The given field is not of the right type.");
		}
		
		try 
		{
		    this.field = (GFp) field;
			// reduce x, to ensure  value < modulus
			modulus = this.field.getNumberOfElements();
			// BigInteger.mod returns a non-negative result for a positive modulus, e.g. -3 mod 7
			// gives 4; a modulus of zero or less makes it throw ArithmeticException.
			value = x.mod(modulus); 
	
			// if the result is negative, we have to add mod
			if (value.compareTo(zero) == -1) 
			{	
				value = value.add(modulus);
			}
	    } 
		catch (IllegalArgumentException e) 
		{
	    	throw e;
	    }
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
	    Field field2 = e.getField();
	    if (!(field.equals(field2))) 
		{
			throw new IllegalArgumentException("Can't add elements if they are not in the same field.");
	    }
	    BigInteger x2 = e.getBigInteger();
	    // The sum can reach 2*modulus-2 and is reduced by the constructor, e.g. 5+4 in GF(7) gives
	    // 9, stored as 2.
	    BigInteger x3 = this.value.add(x2);
	    return new GFpElement(x3, this.field);
	}
	
	public FieldElement subtract(FieldElement e) throws IllegalArgumentException 
	{
	    Field field2 = e.getField();
	    if (!(field.equals(field2))) 
		{
			throw new IllegalArgumentException("Can't substract elements as they are not in the same field.");
	    }
	    BigInteger x2 = e.getBigInteger();
	    // A negative difference is brought back into range by the constructor, e.g. 2-5 in GF(7)
	    // gives -3, stored as 4.
	    BigInteger x3 = this.value.subtract(x2);
	    return new GFpElement(x3, this.field);
	}
	
	public FieldElement multiplicativeInverse() throws ArithmeticException 
	{
	    try 
		{
			if (value.equals(zero)) 
			{ 
				throw new ArithmeticException("Can't compute an multiplicative inverse for zero.");
			}
	    } 
		catch (ArithmeticException e) 
		{
			throw e;
	    }
	    
	    // Throws ArithmeticException when value and modulus share a factor; e.g. 3 in GF(7) gives
	    // 5, since 15 mod 7 is 1.
	    BigInteger inv = value.modInverse(modulus);
	    return new GFpElement(inv, this.field);
	}
	
	public FieldElement multiply(FieldElement e) throws IllegalArgumentException
	{
	    Field field2 = e.getField();
	    
	    if (!(field.equals(field2))) 
		{
		throw new IllegalArgumentException("Can't multiply elements as they are not in the same field.");
	    }
	    BigInteger x2 = e.getBigInteger();
	    BigInteger x3 = this.value.multiply(x2);
	    return new GFpElement(x3, this.field);
	}
	
	public FieldElement exponentiate(BigInteger exp)
	{
		// A negative exponent raises the inverse, and throws if no inverse exists; e.g. 3^2 in
		// GF(7) gives 2.
		BigInteger x = this.value.modPow(exp, modulus);
		return new GFpElement(x, this.field);
	}


	// other methods
	public ASN1Object toASN1Object()
	{
	    byte[] b = value.toByteArray();
	    // toByteArray adds a sign byte when the top bit is set, e.g. 200 becomes 00 C8 and is cut
	    // to C8; zero yields a single 00 byte and so an empty octet string.
	    if (b[0] == 0) 
		{
			// remove leading zero byte of quasi signed big integer
			byte[] c = new byte[b.length-1];
			System.arraycopy(b, 1, c, 0, c.length);
			b = c;
		} 
	    return new OCTET_STRING(b);
	}
	
	public boolean equals(Object o)
	{
	    if (o instanceof GFpElement) 
		{
			GFpElement e = (GFpElement)o;
			try 
			{
				if (!(e.getField().equals(field))) 
				{
					return false;
				}
			} 
			catch (IllegalArgumentException exc) 
			{
				throw exc;
			}
			return e.getBigInteger().compareTo(value) == 0 ? true : false;
	    } 
	    else 
		{
			return false;
	    }
	}
	
	public String toString()
	{
	    String result = "Number is: " + value.toString(16) + "\n";
	    result += "Field is: " + this.field.toString();
	    
	    return result;
	}
}
