package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.crmf.CertId;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * Holds certificate definition information for one or more certificates,
  * keyed by certificate id, plus optional extra certificate definitions.
  */
public class EntrustCertDefnList implements ASN1Type
{
	/**
	 * Identifies the ASN syntax.
	 */
	public static final ObjectID oid =
		new ObjectID("2.16.840.1.114027.50.9", "entrustCertDefnList");

	/**
	 * Entries are keyed by the CertId of each EntrustNewCertDefn. Adding an entry with an existing
	 * id replaces the earlier one, so duplicates collapse to one.
	 */
	private Hashtable returnedCertInfo;
	/**
	 * Null means the optional extraCertDefns field is absent. An empty Vector still encodes as an
	 * empty SEQUENCE.
	 */
	private Vector extraCertDefns;

	/**
	  * Create an EntrustCertDefnList object for encoding.
	  *
	  * @param returnedCertInfo The requested and new certificate definition
	  *					information.
	  */
	public EntrustCertDefnList (EntrustNewCertDefn returnedCertInfo)
	{
		if (returnedCertInfo == null)
			throw new IllegalArgumentException("'returnedCertInfo' cannot be null");

		this.returnedCertInfo = new Hashtable();
		// This uses getCertId() directly as the key. A null id would make Hashtable throw
		// NullPointerException.
		this.returnedCertInfo.put(returnedCertInfo.getCertId(), returnedCertInfo);
	}

	/**
	  * Create an EntrustCertDefnList object for encoding.
	  *
	  * @param returnedCertInfo The requested and new certificate definition
	  *					information.
	  */
	public EntrustCertDefnList (EntrustNewCertDefn[] returnedCertInfo)
	{
		this.setReturnedCertInfo(returnedCertInfo);
	}

	/**
	 * Create an EntrustCertDefnList object for decoding.
	 *
	 * @param obj 			ASN1Object to decode.
	 *
	 * @exception CodingException Thrown if <i>obj</i> cannot be decoded.
	 */
	public EntrustCertDefnList (ASN1Object obj)	throws CodingException
	{
		decode(obj);
	}

	/**
	 * Retrieve the requested and new certificate definition information.
	 */
	public EntrustNewCertDefn[] getReturnedCertInfo ()
	{
		int len = this.returnedCertInfo.size();
		Enumeration certs = this.returnedCertInfo.elements();
		EntrustNewCertDefn[] certInfo = new EntrustNewCertDefn[len];
		// The values are filled in reverse of the Hashtable's enumeration order. Hashtable order
		// is not insertion order, so the resulting array order is unspecified either way.
		for (int i = 0; i < len; i++)
			certInfo[len - 1 - i] = (EntrustNewCertDefn) certs.nextElement();
		return certInfo;
	}

	/**
	 * Retrieve the specific requested and new certificate definition information.
	 *
	 * @return		The certificate definition record for the given certificate id,
	 *				or null if there is none.
	 */
	public EntrustNewCertDefn getReturnedCertInfo (CertId certId)
	{
		return (EntrustNewCertDefn) this.returnedCertInfo.get(certId);
	}

	/**
	 * Get the extra certificate definition information.
	 *
	 * @return		Additional certificate definition information, or null if none.
	 */
	public EntrustCertDefnInfo[] getExtraCertDefns ()
	{
		if (extraCertDefns == null)
			return null;

		EntrustCertDefnInfo[] defnArray = new EntrustCertDefnInfo[extraCertDefns.size()];
		return (EntrustCertDefnInfo[]) extraCertDefns.toArray(defnArray);
	}

	private void setReturnedCertInfo (EntrustNewCertDefn[] returnedCertInfo)
	{
		if (returnedCertInfo == null)
			throw new IllegalArgumentException("'returnedCertInfo' cannot be null");

		int len = returnedCertInfo.length;
		// The capacity is twice the entry count so the table stays under the default 0.75 load
		// factor without rehashing. For example, 3 definitions give a capacity of 6.
		this.returnedCertInfo = new Hashtable(len * 2);
		for (int i = 0; i < len; i++)
			this.addReturnedCertInfo(returnedCertInfo[i]);
	}

	/**
	 * Add the requested and new certificate definition information.
	 *
	 * @param returnedCertInfo The requested and new certificate definition
	 *					information.
	 */
	public void addReturnedCertInfo (EntrustNewCertDefn returnedCertInfo)
	{
		// Null entries are silently skipped rather than rejected.
		if (returnedCertInfo != null)
			this.returnedCertInfo.put(returnedCertInfo.getCertId(), returnedCertInfo);
	}

	public void setExtraCertDefns (EntrustCertDefnInfo[] extraCertDefns)
	{
		if (extraCertDefns == null) {
			this.extraCertDefns = null;
			return;
		}

		int len = extraCertDefns.length;
		// Null array elements are dropped, so the stored list can be shorter than the input array.
		this.extraCertDefns = new Vector(len);
		for (int i = 0; i < len; i++)
			if (extraCertDefns[i] != null)
				this.extraCertDefns.add(extraCertDefns[i]);
	}

	/**
	 * The list is created on the first add. Adding a null does nothing and does not turn an absent
	 * list into an empty one.
	 */
	public void addExtraCertDefn (EntrustCertDefnInfo extraCertDefns)
	{
		if (extraCertDefns == null)
			return;

		if (this.extraCertDefns == null)
			this.extraCertDefns = new Vector();

		this.extraCertDefns.add(extraCertDefns);
	}

	@Override
	public void decode (ASN1Object obj) throws CodingException
	{
		if (obj == null)
			throw new IllegalArgumentException("'obj' cannot be null");
		// Only extraCertDefns is reset up front. returnedCertInfo is always rebuilt below, but
		// only if the outer SEQUENCE parses.
		this.extraCertDefns = null;
		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE) obj;
			} catch (Exception e) {
				throw new CodingException("EntrustCertDefnList must be a SEQUENCE");
			}

			//
			// Decode EntrustCertDefnList:
			//
			//   EntrustCertDefnList ::= SEQUENCE
			//     {
			//   		 returnedCertInfo	   SEQUENCE OF EntrustNewCertDefn,
			//   		 extraCertDefns 	   SEQUENCE OF EntrustCertDefnInfo OPTIONAL
			//     }
			//
			int numComponents = seq.countComponents();
            if (numComponents < 1)
                throw new CodingException("not enough components");
            if (numComponents > 2)
                throw new CodingException("too many components");
			int i = 0;

			//
			// returnedCertInfo SEQUENCE OF EntrustNewCertDefn REQUIRED
			//
			SEQUENCE returnedInfoList;
			try {
				returnedInfoList = (SEQUENCE) seq.getComponentAt(i++);
			} catch (Exception e) {
				throw new CodingException("returnedCertInfo must be a SEQUENCE");
			}
			int numReturned = returnedInfoList.countComponents();
			// An empty inner SEQUENCE is accepted and gives an empty table.
			this.returnedCertInfo = new Hashtable(numReturned * 2);
			try {
				for (int j = 0; j < numReturned; j++)
					this.addReturnedCertInfo(new EntrustNewCertDefn(returnedInfoList.getComponentAt(j)));
			} catch (Exception et) {
				throw new CodingException("'returnedCertInfo': " + et.getMessage());
			}

			//
			// extraCertDefns SEQUENCE OF EntrustCertDefnInfo OPTIONAL
			//
			if (numComponents > 1) {
				SEQUENCE extraDefnList;
				try {
					extraDefnList = (SEQUENCE) seq.getComponentAt(i++);
				} catch (Exception e) {
					throw new CodingException("extraCertDefns must be a SEQUENCE");
				}
				int numExtra = extraDefnList.countComponents();
				this.extraCertDefns = new Vector(numExtra);
				try {
					for (int j = 0; j < numExtra; j++)
						this.extraCertDefns.add(new EntrustCertDefnInfo(extraDefnList.getComponentAt(j)));
				} catch (Exception et) {
					throw new CodingException("'extraCertDefns': " + et.getMessage());
				}
			}

		} catch (Exception e) {
			throw new CodingException("EntrustCertDefnList decode error - " + e.getMessage());
		}
	}

	/**
	 * Get the data object that represents this object.
	 *
	 * @return An ASN1Object version of the current object.
	 */
	@Override
	public ASN1Object toASN1Object ()
	{
			//
			// Encode EntrustCertDefnList:
			//
			//   EntrustCertDefnList ::= SEQUENCE
			//     {
			//   		 returnedCertInfo	   SEQUENCE OF EntrustNewCertDefn,
			//   		 extraCertDefns 	   SEQUENCE OF EntrustCertDefnInfo OPTIONAL
			//     }
			//
			SEQUENCE seq = new SEQUENCE(), returnedInfoList = new SEQUENCE();

			//
			// returnedCertInfo SEQUENCE OF EntrustNewCertDefn REQUIRED
			//
			int numComponents = this.returnedCertInfo.size();
			// The encoding order follows the Hashtable enumeration, not the order entries were
			// added or decoded, so re-encoding can reorder the SEQUENCE OF.
			Enumeration certs = this.returnedCertInfo.elements();
			for (int i = 0; i < numComponents; i++)
				returnedInfoList.addComponent(((EntrustNewCertDefn) certs.nextElement()).toASN1Object());
			seq.addComponent(returnedInfoList);

			//
			// extraCertDefns SEQUENCE OF EntrustCertDefnInfo OPTIONAL
			//
			if (this.extraCertDefns != null) {
				SEQUENCE extraDefnList = new SEQUENCE();
				numComponents = this.extraCertDefns.size();
				for (int i = 0; i < numComponents; i++)
					extraDefnList.addComponent(
							((EntrustCertDefnInfo) this.extraCertDefns.elementAt(i)).toASN1Object());
				seq.addComponent(extraDefnList);
			}

		return seq;
	}

	/**
	 * Return the data contained in this object represented as a formatted text String.
	 *
	 * @return String The string representation of the ASN data elements.
	 */
	@Override
	public String toString ()
	{
		return ASN1.print(toASN1Object());
	}
}
