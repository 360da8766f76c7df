package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
* This class provides a method for reading all different types of field implementations
* from an ASN1 object.
* Supported field types are GFp (prime field)and polynomial fields (fields of characteristic two)
*/

public class FieldFactory
{
	/**
	 * Create a field from an ASN1Object.
	 * The ASN1Object has to be of the type SEQUENCE and must have a defined
	 * structure
	 * @param o the ASN1Object containing the field
	 * @return An instance of a class implementing the interface Field
	 * @throws CodingException if the ASN1Object has no valid field structure
	 */ 
	public static Field getInstance(ASN1Object o)	
		throws CodingException
	{
		Field field = null;
		
		try 
		{
			// check if we actually have a sequence
			if (!(o.isA(ASN.SEQUENCE))) 
			{
			    throw new CodingException("not a field");
			}
		
			SEQUENCE fieldSeq = (SEQUENCE) o;
			// get field identifier and parameters
			ASN1Object obj =  fieldSeq.getComponentAt(0);
			// The first component is an OID naming the field type, and the second holds parameters
			// whose shape depends on that OID.
			if (obj.isA(ASN.ObjectID)) 
			{
				ObjectID fieldIdentifier = (ObjectID) obj;
				ASN1Object fieldParams = fieldSeq.getComponentAt(1);
				// is it a prime field ?
				if (fieldIdentifier.equals(PRIME_FIELD_OID)) 
				{	
					// is the parameter an integer ?
					if (fieldParams.getAsnType().equals(ASN.INTEGER)) 
					{	
						// The prime is taken as given, because GFp checks neither primality nor
						// sign.
						BigInteger P = ((BigInteger) ((INTEGER) fieldParams).getValue());
						field = new GFp(P);
					} 
					else 
					{
						throw new CodingException ("wrong field parameter");
					}
				} 
				else 
				// is it a characteristic two field ?
				if (fieldIdentifier.equals(CHARACTERISTIC_TWO_FIELD_OID)) 
				{
					BigInteger f_z;
					BigInteger f;
					// is it a sequence ?
					if ((fieldParams.isA(ASN.SEQUENCE)) 
						&& (fieldParams.countComponents() == 3)) 
				    {
						obj = fieldParams.getComponentAt(0);
						if (obj.isA(ASN.INTEGER)) 
						{
							f_z = (BigInteger) obj.getValue();
							// The degree must lie in 1..571; the bitLength check stops intValue
							// from truncating a huge value before the 571 comparison.
							if ((f_z.signum() <= 0) || (f_z.bitLength() > 31) || (f_z.intValue() > 571))
							{
								throw new CodingException("invalid field degree");
							}
							obj = fieldParams.getComponentAt(1);
							if (obj.isA(ASN.ObjectID)) 
							{
								ObjectID basisIdentifier = (ObjectID) obj;
								// generate the polynomial 
								f = BigInteger.valueOf(1).shiftLeft(f_z.intValue()).add(BigInteger.valueOf(1));
								
								// This is an IllegalArgumentException, not a CodingException, so
								// it passes the catch below unchanged.
								if (basisIdentifier.equals(GN_BASIS_OID)) 
								{
									throw new IllegalArgumentException("GNB not supported");
								} 
								else 
								if (basisIdentifier.equals(TP_BASIS_OID)) 
								{
									// now we have a trinomial
									obj = fieldParams.getComponentAt(2);
									if (obj.isA(ASN.INTEGER)) 
									{
										BigInteger k = (BigInteger) obj.getValue();
										// k must lie strictly between 0 and m, so setBit never
										// touches the leading or constant term.
										if ((k.signum() <= 0) || (k.compareTo(f_z) >= 0))
										{
											throw new CodingException ("invalid trinomial parameter");
										}
										f = f.setBit(k.intValue());
									} 
									else 
									{
										throw new CodingException ("invalid trinomial parameter");
									}
								} 
								else 
								if (basisIdentifier.equals(PP_BASIS_OID)) 
								{
									// now we have a pentanomial
									obj = fieldParams.getComponentAt(2);
									if ((!obj.isA(ASN.SEQUENCE)) 
										|| (obj.countComponents() != 3)) 
								    {
										throw new CodingException ("invalid pentanomial parameter");
									} 
									else 
									{
										BigInteger k;
										for (int i=0; i<3; i++) 
										{
											ASN1Object term = obj.getComponentAt(i);
											if (term.isA(ASN.INTEGER)) 
											{
												k = (BigInteger) term.getValue();
												if ((k.signum() <= 0) || (k.compareTo(f_z) >= 0))
												{
													throw new CodingException ("invalid pentanomial parameter");
												}
												// A repeated exponent sets the same bit again, and
												// the polynomial then has fewer than five terms.
												f = f.setBit ( k.intValue());
											} 
											else 
											{
												throw new CodingException ("invalid pentanomial parameter");
											}
										}	
									}
								} 
								else 
								{
									throw new CodingException("unknown polynomial type");
								}
							} 
							else 
							{
								throw new CodingException("field parameter OID missing");
							}	
						} 
						else 
						{
							throw new CodingException("wrong field parameter format");
						}
					} 
					else 
					{
						throw new CodingException("wrong field parameters");
					}
					// This is reached only after a trinomial or pentanomial has been built; every
					// other path throws first.
					field = new PolynomialField (f);
				} 
				else 
				{
					throw new CodingException("unknown field parameters");
				}
			} 
			else
			{
				throw new CodingException("field parameter type missing");
			}	
		} 
		catch (CodingException e) 
		{
			throw e;
		} 
		return field;		
	}
	
	// OIDs
	public static ObjectID PRIME_FIELD_OID = 
		new ObjectID("1.2.840.10045.1.1");
	public static ObjectID CHARACTERISTIC_TWO_FIELD_OID = 
		new ObjectID("1.2.840.10045.1.2");
	public static ObjectID GN_BASIS_OID = 
		new ObjectID("1.2.840.10045.1.2.3.1");
	public static ObjectID TP_BASIS_OID = 
		new ObjectID("1.2.840.10045.1.2.3.2");
	public static ObjectID PP_BASIS_OID = 
		new ObjectID("1.2.840.10045.1.2.3.3");

}
