package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/*
 * Specifies a type of certificate by its EntrustCertInfoId.
 * 
 * @see		com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId
 */
public class EntrustCertType
	implements ASN1Type
{
	/* the oid assigned to this extension */
	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.7", "entrustCertType");

	/**
	 * The extension value is the bare EntrustCertInfoId encoding with no SEQUENCE around it.
	 */
	private EntrustCertInfoId certType;

	/**
	 * Initialize the fields of this class with a EntrustCertInfoId object.
	 *
	 * @param	certType	A EntrustCertInfoId object.
	 */
	public EntrustCertType(EntrustCertInfoId certType)
	{
		setCertType(certType);
	}

	/**
	 * Sets the fields of this class with data from a DER encoded ASN1Object.
	 *
	 * @param	obj		The DER encoded ASN1Object
	 * @exception	iaik.asn1.CodingException	if the ASN1Object was not encoded as expected.
	 */
	public EntrustCertType(ASN1Object obj)
		throws iaik.asn1.CodingException
	{
		// A null obj gives IllegalArgumentException; any other decode failure gives
		// CodingException.
		decode(obj);
	}

	/**
	 * Accessor for the certType field.
	 *
	 * @return	The EntrustCertInfoId object contained by this class.
	 */
	public EntrustCertInfoId getCertType()
	{
		return certType;
	}

	/**
	 * Mutator for the certType field.
	 *
	 * @param	certType 	The EntrustCertInfoId object to be contained by this class.
	 * @exception 	java.lang.IllegalArgumentException	if certType is null.
	 */
	private void setCertType(EntrustCertInfoId certType)
	{
		try
		{
			if (certType == null)
			{
				throw new IllegalArgumentException("'certType' cannot be null");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		this.certType = certType;
	}

	/**
	 * Decode a DER encoded ASN1Object to set the field values of this class.
	 *
	 * @param	obj		The DER encoded ASN1Object
	 * @exception	iaik.asn1.CodingException	if the ASN1Object was not encoded as expected.
	 */
	public void decode(ASN1Object obj)
		throws iaik.asn1.CodingException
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
				// Every exception from the inner decode becomes a CodingException that carries
				// only the original message.
				certType = new EntrustCertInfoId(obj);
			}
			catch (Exception e)
			{
				throw new CodingException("EntrustCertType decode error - " + e.getMessage());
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
		// Delegates without wrapping, so decode of this output rebuilds an equal certType.
		return certType.toASN1Object();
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
