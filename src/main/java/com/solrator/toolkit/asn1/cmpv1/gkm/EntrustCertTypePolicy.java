package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/*
 * A sequence of EntrustCertTypeInfo objects, one for each certificate type.
 * 
 * @see		com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeInfo
 */
public class EntrustCertTypePolicy
	implements ASN1Type
{
	/* the oid assigned to this extension */
	public static final ObjectID oid = new ObjectID("1.2.840.113533.7.77.46.0", "entrustCertTypePolicy");

	/**
	 * Unlike EntrustCertTypeInfo, this list may be empty; an empty SEQUENCE decodes and encodes
	 * without error.
	 */
	private java.util.Vector certTypePolicies;

	/**
	 * Empty constructor.
	 */
	public EntrustCertTypePolicy()
	{
		// Starts empty so addCertTypePolicy can be called right away.
		certTypePolicies = new java.util.Vector();
	}

	/**
	 * Initialize the fields of this class with an array of EntrustCertTypeInfo objects.
	 *
	 * @param	certTypePolicy	The array of EntrustCertTypeInfo objects.
	 */
	public EntrustCertTypePolicy(EntrustCertTypeInfo[] certTypePolicy)
	{
		setCertTypePolicy(certTypePolicy);
	}

	/**
	 * Sets the fields of this class with data from a DER encoded ASN1Object.
	 *
	 * @param	obj		The DER encoded ASN1Object
	 * @exception	iaik.asn1.CodingException	if the ASN1Object was not encoded as expected.
	 */
	public EntrustCertTypePolicy(ASN1Object obj)
		throws iaik.asn1.CodingException
	{
		decode(obj);
	}

	/**
	 * Accessor for the certTypePolicies field.
	 *
	 * @return	The array of EntrustCertTypeInfo objects contained by this class.
	 */
	public EntrustCertTypeInfo[] getCertTypePolicy()
	{
		EntrustCertTypeInfo[] etpi = new EntrustCertTypeInfo[certTypePolicies.size()];
		return (EntrustCertTypeInfo[])certTypePolicies.toArray(etpi);
	}

	/**
	 * Mutator for the certTypePolicies field.
	 *
	 * @param	certTypePolicy 	The array of EntrustCertTypeInfo objects to be contained by this class.
	 * @exception 	java.lang.IllegalArgumentException	if certTypePolicy is null.
	 */
	private void setCertTypePolicy(EntrustCertTypeInfo[] certTypePolicy)
	{
		try
		{
			if (certTypePolicy == null)
			{
				throw new IllegalArgumentException("'certTypePolicy' cannot be null");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		int n = certTypePolicy.length;
		// An empty array is allowed here, and null elements are copied in unchecked; encoding then
		// throws NullPointerException.
		certTypePolicies = new java.util.Vector(n);
		try
		{
			for (int i = 0; i < n; i++)
			{
				certTypePolicies.add(certTypePolicy[i]);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
	}

	/**
	 * Add an EntrustCertTypeInfo object to the set already specified.
	 *
	 * @param	certTypePolicy 	The EntrustCertTypeInfo object to be added to the set of certificate type 
	 * 	                         information.
	 */
	public void addCertTypePolicy(EntrustCertTypeInfo certTypePolicy)
	{
		try
		{
			// Null is skipped, so this method never adds a null entry.
			if (certTypePolicy != null)
			{
				certTypePolicies.add(certTypePolicy);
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
			// Cleared before parsing; if the object is not a SEQUENCE the field stays null, and
			// later get or encode calls throw NullPointerException.
			certTypePolicies = null;
			try
			{
				SEQUENCE seq = null;
				try
				{
					seq = (SEQUENCE)obj;
				}
				catch (Exception e)
				{
					throw new CodingException("EntrustCertTypePolicy must be a SEQUENCE");
				}
				int n = seq.countComponents();
				certTypePolicies = new java.util.Vector(n);
				try
				{
					for (int i = 0; i < n; i++)
					{
						// One EntrustCertTypeInfo per component, order kept; the first bad element
						// stops the decode and its message is wrapped.
						certTypePolicies.add(new EntrustCertTypeInfo(seq.getComponentAt(i)));
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			catch (Exception e)
			{
				throw new CodingException("EntrustCertTypePolicy decode error - " + e.getMessage());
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
		SEQUENCE objs = new SEQUENCE();
		// The output order is the order of insertion.
		int n = certTypePolicies.size();
		try
		{
			for (int i = 0; i < n; i++)
			{
				ASN1Object asn1 = ((EntrustCertTypeInfo)certTypePolicies.elementAt(i)).toASN1Object();
				objs.addComponent(asn1);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		return objs;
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
