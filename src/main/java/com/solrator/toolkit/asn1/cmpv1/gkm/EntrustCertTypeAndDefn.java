package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/*
 * Contains an optional EntrustCertInfoId for the certtype and a required EntrustCertInfoId for 
 * the certdefn.
 * 
 * @see		com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId
 */
public class EntrustCertTypeAndDefn
	implements ASN1Type
{
	/* the oid assigned to this extension */
	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.10", "entrustCertTypeAndDefn");

	/**
	 * Context tags [0] and [1] tell the two components apart, so they may appear in either order
	 * when decoded.
	 */
	private static final byte certTypeIdTag = 0;

	private static final byte certDefnIdTag = 1;

	/**
	 * Optional; null means no [0] component is written.
	 */
	private EntrustCertInfoId certTypeId;

	/**
	 * Required; the only public constructor and a successful decode both leave this non-null.
	 */
	private EntrustCertInfoId certDefnId;

	/**
	 * Initialize the fields of this class with a EntrustCertInfoId object.
	 *
	 * @param	certDefnId	A EntrustCertInfoId object.
	 */
	public EntrustCertTypeAndDefn(EntrustCertInfoId certDefnId)
	{
		setCertDefnId(certDefnId);
	}

	/**
	 * Sets the fields of this class with data from a DER encoded ASN1Object.
	 *
	 * @param	obj		The DER encoded ASN1Object
	 * @exception	iaik.asn1.CodingException	if the ASN1Object was not encoded as expected.
	 */
	public EntrustCertTypeAndDefn(ASN1Object obj)
		throws iaik.asn1.CodingException
	{
		decode(obj);
	}

	/**
	 * Accessor for the certTypeId field.
	 *
	 * @return	The EntrustCertInfoId object contained by this class.
	 */
	public EntrustCertInfoId getCertTypeId()
	{
		return certTypeId;
	}

	/**
	 * Accessor for the certDefnId field.
	 *
	 * @return	The EntrustCertInfoId object contained by this class.
	 */
	public EntrustCertInfoId getCertDefnId()
	{
		return certDefnId;
	}

	/**
	 * Mutator for the certTypeId field.
	 *
	 * @param	certTypeId 	The EntrustCertInfoId object to be contained by this class.
	 */
	public void setCertTypeId(EntrustCertInfoId certTypeId)
	{
		this.certTypeId = certTypeId;
	}

	/**
	 * Mutator for the certDefnId field.
	 *
	 * @param	certDefnId 	The EntrustCertInfoId object to be contained by this class.
	 * @exception 	java.lang.IllegalArgumentException	if certDefnId is null.
	 */
	private void setCertDefnId(EntrustCertInfoId certDefnId)
	{
		try
		{
			if (certDefnId == null)
			{
				throw new IllegalArgumentException("'certDefnId' cannot be null");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		this.certDefnId = certDefnId;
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
			// Both fields are cleared first, so a failed decode never leaves values from an
			// earlier one, and the duplicate checks below start clean.
			certTypeId = null;
			certDefnId = null;
			try
			{
				SEQUENCE seq = null;
				try
				{
					seq = (SEQUENCE)obj;
				}
				catch (Exception e)
				{
					throw new CodingException("must be a SEQUENCE");
				}
				int compCount = seq.countComponents();
				try
				{
					// One component is the minimum because certDefnId is required; two is the
					// maximum because each tag may occur once.
					if (compCount < 1)
					{
						throw new CodingException("not enough components");
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				try
				{
					if (compCount > 2)
					{ /* only 1 or 2 allowed */
						throw new CodingException("too many components");
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				for (int i = 0; i < compCount; i++)
				{
					CON_SPEC cs = null;
					try
					{
						cs = (CON_SPEC)seq.getComponentAt(i);
					}
					catch (Exception e)
					{
						throw new CodingException("components must be CON_SPECs");
					}
					// Only the tag number is compared, so a tag of 0 or 1 in any class is accepted
					// here.
					int csTag = cs.getAsnType().getTag();
					try
					{
						switch (csTag)
						{
							case certTypeIdTag:
							{
								try
								{
									if (certTypeId != null)
									{
										throw new CodingException(
												"structure contains multiple 'certTypeId' components");
									}
								}
								catch (Exception e)
								{
									throw e;
								}
								try
								{
									certTypeId = new EntrustCertInfoId((ASN1Object)cs.getValue());
								}
								catch (Exception e)
								{
									throw new CodingException("'certTypeId': " + e.getMessage());
								}
								continue;
							}
							case certDefnIdTag:
							{
								try
								{
									if (certDefnId != null)
									{
										throw new CodingException(
												"structure contains multiple 'certDefnId' components");
									}
								}
								catch (Exception e)
								{
									throw e;
								}
								try
								{
									certDefnId = new EntrustCertInfoId((ASN1Object)cs.getValue());
								}
								catch (Exception e)
								{
									throw new CodingException("'certDefnId': " + e.getMessage());
								}
								continue;
							}
							default:
								throw new CodingException("invalid component tag '" + csTag + "'");
						}
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				// A single [0] component passes the count check, so the required [1] is checked
				// only after the loop.
				try
				{
					if (certDefnId == null)
					{
						throw new CodingException("'certDefnId'" + " is a required component, but was not found");
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			catch (CodingException e)
			{
				// Only CodingException is wrapped here; a runtime exception such as
				// ClassCastException from cs.getValue() leaves unwrapped.
				throw new CodingException("EntrustCertTypeAndDefn decode error - " + e.getMessage());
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
		SEQUENCE seq = new SEQUENCE();
		try
		{
			// The [0] component goes first when present, so output is always ordered type then
			// definition.
			if (certTypeId != null)
			{
				CON_SPEC cs = new CON_SPEC(certTypeIdTag, certTypeId.toASN1Object());
				seq.addComponent(cs);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		CON_SPEC cs = new CON_SPEC(certDefnIdTag, certDefnId.toASN1Object());
		seq.addComponent(cs);
		return seq;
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
