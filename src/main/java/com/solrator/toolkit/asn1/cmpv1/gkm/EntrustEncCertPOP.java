package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/*
 * Encapsulates one or more EntrustCertHash objects.
 * 
 * @see		com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertHash
 */
public class EntrustEncCertPOP
	implements ASN1Type
{
	/* the oid assigned to this extension */
	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.13", "entrustEncCertPOP");

	/**
	 * Holds at least one EntrustCertHash after any constructor or a successful decode.
	 */
	private java.util.Vector encCertPOPs; /* of EntrustCertHash */

	/**
	 * Initialize the fields of this class with an EntrustCertHash object.
	 *
	 * @param	encCertPOP	The EntrustCertHash object.
	 */
	public EntrustEncCertPOP(EntrustCertHash encCertPOP)
	{
		// A null single element is rejected here, while addEncCertPOP drops nulls without error.
		if (encCertPOP == null)
		{
			throw new IllegalArgumentException("'encCertPOP' cannot be null");
		}
		encCertPOPs = new java.util.Vector();
		encCertPOPs.add(encCertPOP);
	}

	/**
	 * Initialize the fields of this class with an array of EntrustCertHash objects.
	 *
	 * @param	encCertPOPs	The array of EntrustCertHash objects.
	 */
	public EntrustEncCertPOP(EntrustCertHash[] encCertPOPs)
	{
		setEncCertPOP(encCertPOPs);
	}

	/**
	 * Sets the fields of this class with data from a DER encoded ASN1Object.
	 *
	 * @param	obj		The DER encoded ASN1Object
	 * @exception	iaik.asn1.CodingException	if the ASN1Object was not encoded as expected.
	 */
	public EntrustEncCertPOP(ASN1Object obj)
		throws iaik.asn1.CodingException
	{
		decode(obj);
	}

	/**
	 * Accessor for the encCertPOPs field.
	 *
	 * @return	The array of EntrustCertHash objects contained by this class.
	 */
	public EntrustCertHash[] getEncCertPOP()
	{
		// A new array each call; the stored list is not exposed.
		EntrustCertHash[] ech = new EntrustCertHash[encCertPOPs.size()];
		return (EntrustCertHash[])encCertPOPs.toArray(ech);
	}
	
	/**
	 * Mutator for the encCertPOPs field.
	 *
	 * @param	encCertPOPs 	The array of EntrustCertHash objects to be contained by this class.
	 * @exception 	java.lang.IllegalArgumentException	if encCertPOPs is null or does not contain at least 
	 * 	                                                 one element.
	 */
	private void setEncCertPOP(EntrustCertHash[] encCertPOPs)
	{
		try
		{
			if (encCertPOPs == null)
			{
				throw new IllegalArgumentException("'encCertPOP' cannot be null");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		int n = encCertPOPs.length;
		try
		{
			if (n == 0)
			{
				throw new IllegalArgumentException("'encCertPOP' must contain at least one component");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		// Filled through addEncCertPOP, so null entries are dropped; an array of only nulls leaves
		// the list empty and then encodes as an empty SEQUENCE.
		this.encCertPOPs = new java.util.Vector(n);
		try
		{
			for (int i = 0; i < n; i++)
				addEncCertPOP(encCertPOPs[i]);
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
	}

	/**
	 * Add an EntrustCertHash object to the set already specified.
	 *
	 * @param	encCertPOP 	The EntrustCertHash object to be added to the set.
	 */
	public void addEncCertPOP(EntrustCertHash encCertPOP)
	{
		try
		{
			if (encCertPOP != null)
			{
				encCertPOPs.add(encCertPOP);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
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
					// An empty SEQUENCE is rejected, matching the one-element minimum of the array
					// constructor.
					if (compCount == 0)
					{
						throw new CodingException("must contain at least one component");
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				encCertPOPs = new java.util.Vector(compCount);
				try
				{
					for (int i = 0; i < compCount; i++)
					{
						// Elements are decoded in order; any failure stops the decode and becomes
						// a CodingException with the element's message.
						EntrustCertHash obja = new EntrustCertHash(seq.getComponentAt(i));
						encCertPOPs.add(obja);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			catch (Exception e)
			{
				throw new CodingException("EntrustEncCertPOP decode error - " + e.getMessage());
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
		int n = encCertPOPs.size();
		try
		{
			for (int i = 0; i < n; ++i)
			{
				ASN1Object obj = ((EntrustCertHash)encCertPOPs.elementAt(i)).toASN1Object();
				seq.addComponent(obj);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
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
