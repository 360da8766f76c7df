package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/*
 * Encapsulates the EntrustCertPolicy extension.
 * 
 * @see		com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeInfo
 */
public class EntrustCertPolicy
	implements ASN1Type
{
	/* the oid assigned to this extension */
	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.12", "entrustCertPolicy");

	/**
	 * Holds the whole value of the extension; the encoding adds no wrapper, so this object's
	 * encoding is exactly the inner EntrustCertTypeInfo encoding.
	 */
	private EntrustCertTypeInfo certPolicy;

	/**
	 * Initialize the fields of this class with a EntrustCertTypeInfo object.
	 *
	 * @param	certPolicy	A EntrustCertTypeInfo object.
	 */
	public EntrustCertPolicy(EntrustCertTypeInfo certPolicy)
	{
		setCertPolicy(certPolicy);
	}

	/**
	 * Sets the fields of this class with data from a DER encoded ASN1Object.
	 *
	 * @param	obj		The DER encoded ASN1Object
	 * @exception	iaik.asn1.CodingException	if the ASN1Object was not encoded as expected.
	 */
	public EntrustCertPolicy(ASN1Object obj)
		throws iaik.asn1.CodingException
	{
		// All checking is left to EntrustCertTypeInfo; a null obj gives IllegalArgumentException,
		// not CodingException.
		decode(obj);
	}

	/**
	 * Accessor for the certPolicy field.
	 *
	 * @return	The EntrustCertTypeInfo object contained by this class.
	 */
	public EntrustCertTypeInfo getCertPolicy()
	{
		return certPolicy;
	}

	/**
	 * Mutator for the certPolicy field.
	 *
	 * @param	certPolicy 	The EntrustCertTypeInfo object to be contained by this class.
	 * @exception 	java.lang.IllegalArgumentException	if certPolicy is null.
	 */
	private void setCertPolicy(EntrustCertTypeInfo certPolicy)
	{
		try
		{
			if (certPolicy == null)
			{
				throw new IllegalArgumentException("'certPolicy' cannot be null");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		this.certPolicy = certPolicy;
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
				// Any failure of the inner decode, runtime or coding, is rewrapped as a
				// CodingException that keeps only the message.
				certPolicy = new EntrustCertTypeInfo(obj);
			}
			catch (Exception e)
			{
				throw new CodingException("EntrustCertPolicy decode error - " + e.getMessage());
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
		// Delegates directly, so the encoding of this extension and of EntrustCertTypeInfo are
		// byte for byte the same.
		return certPolicy.toASN1Object();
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
