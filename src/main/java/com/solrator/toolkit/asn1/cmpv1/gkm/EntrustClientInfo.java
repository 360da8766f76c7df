package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

/**
 * Client dependent.
 * 
 */
public class EntrustClientInfo implements ASN1Type
{
	/* the oid assigned to this extension */
	public static final ObjectID oid = new ObjectID("1.2.840.113533.7.78.0", "entrust-clientInfo");
	
    /**
     * Client dependent content
     */
	private byte[] entrustClientInfo;

    /**
     * Constructor using a client dependent byte array
     * @param entrustClientInfo client dependent content
     */
	public EntrustClientInfo(byte [] entrustClientInfo) throws IllegalArgumentException 
	{
	   // The array is stored as given, not copied, so later changes by the caller show in the
	   // encoding.
	   setEntrustClientInfo(entrustClientInfo);
	}
	
    /**
     * Constructor using a DER encoded ASN1Object
     * @param obj DER encoded ASN1Object
     */
    public EntrustClientInfo(ASN1Object obj) throws iaik.asn1.CodingException, IllegalArgumentException 
	{
	   decode(obj);
	}
   
	/**
	 * Accessor for the entrustClientInfo field.
	 *
	 * @return	The byte array contained by this class.
	 */
	public byte[] getEntrustClientInfo()
	{
		// Returns the stored array itself; changing it changes what toASN1Object writes.
		return entrustClientInfo;
	}

	/**
	 * Mutator for the entrustClientInfo field.
	 *
	 * @param	entrustClientInfo 	The byte array to be contained by this class.
	 * @exception 	java.lang.IllegalArgumentException	if entrustClientInfo is null.
	 */
	private void setEntrustClientInfo(byte[] entrustClientInfo)
	{
		try
		{
			if (entrustClientInfo == null)
			{
				throw new IllegalArgumentException("'entrustClientInfo' cannot be null");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		this.entrustClientInfo = entrustClientInfo;
	}
	
	/**
	 * Decode a DER encoded ASN1Object to set the field values of this class.
	 *
	 * @param	obj		The DER encoded ASN1Object
	 * @exception	iaik.asn1.CodingException	if the ASN1Object was not encoded as expected.
	 */
	public void decode(ASN1Object obj)
		throws iaik.asn1.CodingException, IllegalArgumentException 
	{
		try
		{
			try
			{
				if (obj == null)
				{
					throw new IllegalArgumentException("'obj' cannot be null");
				}
			}
			catch (IllegalArgumentException e)
			{
				throw e;
			}
			try
			{
				byte[] content = null;
				try
				{
				    // Anything other than OCTET_STRING fails the cast and is reported as a type
				    // error; an empty octet string is accepted.
				    content = (byte []) ((OCTET_STRING) obj).getValue();
				}
				catch (Exception e)
				{
					throw new CodingException("entrustClientInfo must be an OCTET_STRING");
				}
				// Goes through the null check, so a null value from the OCTET_STRING becomes a
				// CodingException.
				setEntrustClientInfo(content);
			}
			catch (Exception e)
			{
				throw new CodingException("EntrustClientInfo decode error - " + e.getMessage());
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Encode this class into a DER encoded ASN1Object.
	 *
	 * @return	The DER encoded ASN1Object equivalent of this class.
	 * @exception	java.lang.RuntimeException	if an attempt was made to set illegal fields.
	 */
	public ASN1Object toASN1Object()
	{
		// The bytes are written as they stand with no further structure.
		return new OCTET_STRING(entrustClientInfo);
	}

	/**
	 * Encode this class into a human-readable string.
	 *
	 * @return	The human-readable string equivalent of this class.
	 */
	public String toString()
	{
		return ASN1.print(toASN1Object());
	}
}
