package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.util.BinaryString;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * Defines the structure used to indicate "extra" CMPv1 extensions supported,
 * as a list of bits.
 */
public class EntrustCapabilityList implements ASN1Type
{
	/**
	 * Identifies the Entrust extension.
	 */
	public static final ObjectID oid =
		new ObjectID("2.16.840.1.114027.50.17", "entrustCapabilityList,");

	/**
	 * Never null once construction or decode succeeds. Both the setter and decode always assign a
	 * non-null value.
	 */
	private BinaryString entrustCapabilityList;

	/**
	  * Create an EntrustCapabilityList object for encoding.
	  *
	  * @param entrustCapabilityList The binary string (list of 1's and 0's) representing
	  *							the supported CMPv1 extensions.
	  *
	  * @exception IllegalArgumentException Thrown if parameter(s) invalid
	  */
	public EntrustCapabilityList (BinaryString entrustCapabilityList)
	{
		setEntrustCapabilityList(entrustCapabilityList);
	}

	/**
	 * Create an EntrustCapabilityList object for decoding.
	 *
	 * @param obj 			ASN1Object to decode.
	 *
	 * @exception CodingException Thrown if <i>obj</i> cannot be decoded.
	 */
	public EntrustCapabilityList (ASN1Object obj)	throws CodingException
	{
		decode(obj);
	}


	/**
	 * Retrieve the list of Entrust extensions supported.
 	 */
	public BinaryString getEntrustCapabilityList ()
	{
		return entrustCapabilityList;
	}

	/**
	 * Set the list of Entrust extensions supported.
	 *
	 * @param entrustCapabilityList The binary string (list of 1's and 0's) representing
	 *							the supported CMPv1 extensions.
	 *
	 * @exception IllegalArgumentException Thrown if list invalid
	 */
	public void setEntrustCapabilityList (BinaryString entrustCapabilityList)
	{
		if (entrustCapabilityList == null)
			throw new IllegalArgumentException(
					"The Entrust capabilities list value is required (cannot be null)");
		this.entrustCapabilityList = entrustCapabilityList;
	}

	/**
	 * Check whether the Entrust RA proof-of-possession scheme is supported (bit 0).
 	 */
	public boolean isEntrustProofOfRASupported ()
	{
		// Bit positions name the capabilities: 0 is RA POP, 1 is signed RA POP, 2 is key-gen
		// policy level 1, and 3 is CMPv2. Reordering these would change how existing encodings are
		// read.
		return entrustCapabilityList.isBitSet(0);
	}

	/**
	 * Check whether the signed Entrust RA proof-of-possession scheme
	 * is supported (bit 1).
	 */
	public boolean isEntrustProofOfRASignedSupported ()
	{
		return entrustCapabilityList.isBitSet(1);
	}

	/**
	 * Check whether "EntrustKeyGenPolicy" policy level 1 is supported (bit 2).
	 */
	public boolean isEntrustKeyGenPolicyLevelOneSupported ()
	{
		return entrustCapabilityList.isBitSet(2);
	}

	/**
	 * Check whether CMPv2 is supported (bit 3).
	 */
	public boolean isEntrustCMPv2Supported ()
	{
		return entrustCapabilityList.isBitSet(3);
	}



	@Override
	public void decode (ASN1Object obj) throws CodingException
	{
		if (obj == null)
			throw new IllegalArgumentException("'obj' cannot be null");
		try {
			//
			// Decode EntrustCapabilityListSyntax:
			//
			//   EntrustCapabilityListSyntax ::= BIT STRING
			//
			try {
				// Decode writes the field directly and skips the setter. The setter's null check
				// is not needed here because a BinaryString is always constructed.
				entrustCapabilityList = new BinaryString(((BIT_STRING) obj).getBinaryString());
			} catch (Exception e) {
				throw new CodingException("EntrustCapabilityListSyntax must be a BIT STRING");
			}

		} catch (Exception e) {
			throw new CodingException("EntrustCapabilityListSyntax decode error - " + e.getMessage());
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
		// Encode EntrustCapabilityListSyntax:
		//
		//   EntrustCapabilityListSyntax ::= BIT STRING
		//
		return (new BIT_STRING(entrustCapabilityList.toString()));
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
