package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

/*
 * Contains an EntrustCertInfoId for the certtype as well as a set of 
 * EntrustCertDefnInfo objects.
 * 
 * @see		com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId
 * @see		com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnInfo
 */
public class EntrustCertTypeInfo
	implements ASN1Type
{
	/**
	 * Tags start at 1, not 0; the untagged policyCertDn sits between certDefns and these
	 * components.
	 */
	private static final byte policyCertTag = 1;

	private static final byte replacementTag = 2;

	private EntrustCertInfoId certType;

	/**
	 * Holds at least one EntrustCertDefnInfo after the array constructor or a successful decode.
	 */
	private java.util.Vector certDefns; /* of EntrustCertDefnInfo */

	private Name policyCertDn;

	private ASN1Object policyCert;

	private EntrustCertInfoId replacement;

	/**
	 * Initialize the fields of this class with an EntrustCertInfoId object for the certtype, 
	 * and an array of EntrustCertDefnInfo for the certdefns.
	 *
	 * @param	certType	The EntrustCertInfoId object specifying the type of certificate
	 * @param	certDefns	The array of EntrustCertDefnInfo object specifying the supported
	 *				         definitions
	 */
	public EntrustCertTypeInfo(EntrustCertInfoId certType, EntrustCertDefnInfo[] certDefns)
	{
		setCerttype(certType);
		setCertdefns(certDefns);
	}

	/**
	 * Sets the fields of this class with data from a DER encoded ASN1Object.
	 *
	 * @param	obj		The DER encoded ASN1Object
	 * @exception	iaik.asn1.CodingException	if the ASN1Object was not encoded as expected.
	 */
	public EntrustCertTypeInfo(ASN1Object obj)
		throws iaik.asn1.CodingException
	{
		decode(obj);
	}

	/**
	 * Accessor for the certType field.
	 *
	 * @return	The EntrustCertInfoId object contained by this class.
	 */
	public EntrustCertInfoId getCerttype()
	{
		return certType;
	}

	/**
	 * Accessor for the certDefns field.
	 *
	 * @return	The array of EntrustCertDefnInfo objects contained by this class.
	 */
	public EntrustCertDefnInfo[] getCertdefns()
	{
		// Returns a new array each call; changing it does not change the stored list.
		EntrustCertDefnInfo[] ecdi = new EntrustCertDefnInfo[certDefns.size()];
		return (EntrustCertDefnInfo[])certDefns.toArray(ecdi);
	}

	/**
	 * Accessor for the policyCertDn field.
	 *
	 * @return	The Name contained by this class.
	 */
	public Name getPolicycertdn()
	{
		return policyCertDn;
	}

	/**
	 * Accessor for the policyCert field.
	 *
	 * @return	The ASN1Object contained by this class.
	 */
	public ASN1Object getPolicycert()
	{
		return policyCert;
	}

	/**
	 * Accessor for the replacement field.
	 *
	 * @return	The EntrustCertInfoId object contained by this class.
	 */
	public EntrustCertInfoId getReplacement()
	{
		return replacement;
	}

	/**
	 * Mutator for the certType field.
	 *
	 * @param	certType 	The EntrustCertInfoId object to be contained by this class.
	 * @exception 	java.lang.IllegalArgumentException	if certType is null.
	 */
	private void setCerttype(EntrustCertInfoId certType)
	{
		try
		{
			if (certType == null)
			{
				throw new IllegalArgumentException("'certtype' cannot be null");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		this.certType = certType;
	}

	/**
	 * Mutator for the certDefns field.
	 *
	 * @param	certDefns 	The array of EntrustCertDefnInfo objects to be contained by this class.
	 * @exception 	java.lang.IllegalArgumentException	if certDefns is null or does not contain 	
	 * 	                                                 at least one element.
	 */
	private void setCertdefns(EntrustCertDefnInfo[] certDefns)
	{
		try
		{
			if (certDefns == null)
			{
				throw new IllegalArgumentException("'certdefns' cannot be null");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		int n = certDefns.length;
		try
		{
			if (n == 0)
			{
				throw new IllegalArgumentException("'certdefns' must contain at least one component");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		// Element order is kept, and encoding writes the elements in this order.
		this.certDefns = new java.util.Vector(n);
		try
		{
			for (int i = 0; i < n; i++)
			{
				this.certDefns.add(certDefns[i]);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
	}

	/**
	 * Add an EntrustCertDefnInfo object to the set of definitions already specified.
	 *
	 * @param	certDefn 	The EntrustCertDefnInfo object to be added to the set of definitions.
	 */
	public void addCertdefn(EntrustCertDefnInfo certDefn)
	{
		try
		{
			// Null is dropped without error, so the list never gains a null through this method.
			if (certDefn != null)
			{
				this.certDefns.add(certDefn);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
	}

	/**
	 * Mutator for the policyCertDn field.
	 *
	 * @param	policyCertDn	The Name to be contained by this class.
	 */
	public void setPolicycertdn(Name policyCertDn)
	{
		this.policyCertDn = policyCertDn;
	}

	/**
	 * Mutator for the policyCert field.
	 *
	 * @param	policyCert		The ASN1Object to be contained by this class.
	 */
	public void setPolicycert(ASN1Object policyCert)
	{
		this.policyCert = policyCert;
	}

	/**
	 * Mutator for the replacement field.
	 *
	 * @param	replacement 	The EntrustCertInfoId object to be contained by this class.
	 */
	public void setReplacement(EntrustCertInfoId replacement)
	{
		this.replacement = replacement;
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
			// Only these two fields are reset; replacement keeps any earlier value when the input
			// has no [2] component.
			policyCertDn = null;
			policyCert = null;
			try
			{
				SEQUENCE seq = null;
				try
				{
					seq = (SEQUENCE)obj;
				}
				catch (Exception e)
				{
					throw new CodingException("EntrustCertTypeInfo must be a SEQUENCE");
				}
				int compCount = seq.countComponents();
				try
				{
					// Between 2 and 5: certType and certDefns are required, then up to
					// policyCertDn, [1] policyCert and [2] replacement.
					if (compCount < 2)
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
					if (compCount > 5)
					{ /* only 2 thru 5 allowed */
						throw new CodingException("too many components");
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				int i = 0;
				try
				{
					// Components 0 and 1 are positional; i then points at the first optional
					// component.
					ASN1Object asn1 = seq.getComponentAt(i++);
					certType = new EntrustCertInfoId(asn1);
				}
				catch (Exception e)
				{
					throw new CodingException("'certtype': " + e.getMessage());
				}
				SEQUENCE cds = null;
				try
				{ /* ASN1Object is a SEQUENCE */
					cds = (SEQUENCE)seq.getComponentAt(i++);
				}
				catch (Exception e)
				{
					throw new CodingException("'certdefns' must be a SEQUENCE");
				}
				int n = cds.countComponents();
				try
				{
					if (n < 1)
					{
						throw new CodingException("'certdefns' must contain at least one component");
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				certDefns = new java.util.Vector(n);
				try
				{
					ASN1Object asn1 = null;
					try
					{
						for (int j = 0; j < n; j++)
						{
							asn1 = cds.getComponentAt(j);
							certDefns.add(new EntrustCertDefnInfo(asn1));
						}
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				catch (Exception e)
				{
					throw new CodingException("'certdefns': " + e.getMessage());
				}
				if (compCount > 2)
				{
					try
					{
						// policyCertDn has no tag, so it is found by trying to parse it as a Name
						// and falling back when that fails.
						policyCertDn = new Name(seq.getComponentAt(i++));
					}
					catch (Exception e1)
					{
						try
						{
							// With exactly five components, a Name must be present beside both
							// tagged items, so a parse failure there is taken as an error; for
							// counts 3 and 4 the component is read as tagged.
							if (compCount == 5)
							{
								throw new CodingException("'policycertdn': " + e1.getMessage());
							}
						}
						catch (Exception e2)
						{
							throw e2;
						}
						// Steps back so the tagged loop rereads the component that was not a Name.
						i--; /* policycertdn not specified. reset index of component.*/
					}
					for (int j = i; j < compCount; j++)
					{
						CON_SPEC cs = null;
						try
						{
							cs = (CON_SPEC)seq.getComponentAt(j);
						}
						catch (Exception e)
						{
							throw new CodingException("'policycert' must be a CON_SPEC");
						}
						int csTag = cs.getAsnType().getTag();
						try
						{
							switch (csTag)
							{
								// Duplicate [1] components are not rejected; the last one wins.
								case policyCertTag: /* policycert is optional so it must have a tag */
								{
									policyCert = (ASN1Object)cs.getValue();
									continue;
								}
								case replacementTag:
								{
									try
									{ /* ASN1Object is a SEQUENCE */
										// replacement is written with implicit tagging, so the
										// SEQUENCE type is restored before its contents are read.
										cs.forceImplicitlyTagged(ASN.SEQUENCE);
										setReplacement(new EntrustCertInfoId((ASN1Object)cs.getValue()));
									}
									catch (Exception e1)
									{
										throw new CodingException("'replacement': " + e1.getMessage());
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
				}
			}
			catch (Exception e)
			{
				throw new CodingException("EntrustCertTypeInfo decode error - " + e.getMessage());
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
		objs.addComponent(certType.toASN1Object());
		int n = certDefns.size();
		ASN1Object asn1 = null;
		SEQUENCE cds = new SEQUENCE();
		try
		{
			for (int i = 0; i < n; i++)
			{
				asn1 = ((EntrustCertDefnInfo)certDefns.elementAt(i)).toASN1Object();
				cds.addComponent(asn1);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		objs.addComponent(cds);
		try
		{
			if (policyCertDn != null)
			{
				// Field order here must match the positional order that decode expects.
				objs.addComponent(policyCertDn.toASN1Object());
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		try
		{
			if (policyCert != null)
			{
				objs.addComponent(new CON_SPEC(policyCertTag, policyCert));
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		try
		{
			if (replacement != null)
			{
				// The third argument marks the tag as implicit, to match forceImplicitlyTagged
				// during decode.
				objs.addComponent(new CON_SPEC(replacementTag, replacement.toASN1Object(), true));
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
