package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Defines the structure used to indicate "extra" CMPv1 extensions supported.
 */
public class EntrustCapabilities implements ASN1Type
{
	/**
	 * Identifies the Entrust extension.
	 */
    public static final ObjectID oid =
		new ObjectID("2.16.840.1.114027.50.16", "entrustCapabilities,");

	/**
	 * Null means the field was absent on decode. Absent encodes as an empty SEQUENCE and is read
	 * as the ASN.1 DEFAULT FALSE.
	 */
	private Boolean entrustProofOfRAFlag;

	/**
	  * Create an EntrustCapabilities object for encoding.
	  *
	  * @param entrustProofOfRAFlag	Flag indicating whether the Entrust RA
	  *						proof-of-possession scheme supported.
	  */
	public EntrustCapabilities (Boolean entrustProofOfRAFlag)
	{
		this.entrustProofOfRAFlag = entrustProofOfRAFlag;
	}

	/**
	 * Create an EntrustCapabilities object for decoding.
	 *
	 * @param obj 			ASN1Object to decode.
	 *
	 * @exception CodingException Thrown if <i>obj</i> cannot be decoded.
	 */
	public EntrustCapabilities (ASN1Object obj)	throws CodingException
	{
		decode(obj);
	}


	/**
	 * Retrieve the flag indicating whether the Entrust RA proof-of-possession
	 * scheme supported.
 	 */
	public Boolean getEntrustProofOfRAFlag ()
	{
		return entrustProofOfRAFlag;
	}

	/**
	 * Check whether the Entrust RA proof-of-possession scheme supported.
 	 */
	public boolean isEntrustProofOfRASupported ()
	{
		// A missing flag counts as FALSE, matching the DEFAULT in the syntax.
		if (entrustProofOfRAFlag == null)
			return false;
		return entrustProofOfRAFlag.booleanValue();
	}



	@Override
	public void decode (ASN1Object obj) throws CodingException
	{
		// This check sits outside the try, so a null obj escapes as IllegalArgumentException
		// rather than CodingException.
		if (obj == null)
			throw new IllegalArgumentException("'obj' cannot be null");
		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE)obj;
			} catch (Exception e) {
				throw new CodingException("EntrustCapabilitiesSyntax must be a SEQUENCE");
			}

			//
			// Decode EntrustCapabilitiesSyntax:
			//
			//   EntrustCapabilitiesSyntax ::= SEQUENCE
			//	   {
			// 		  entrustProofOfRAFlag BOOLEAN DEFAULT FALSE
			// 	   }
			//
			entrustProofOfRAFlag = null;
			// An empty SEQUENCE is valid and leaves the flag null, meaning "default". The field is
			// cleared just above so that reusing an object for decode does not keep an old value.
			if (seq.countComponents() == 0)
				return;
			int i = 0;

			//
			// entrustProofOfRAFlag
			//
			try {
				// Only the first component is read; any extra components are ignored without
				// error.
				entrustProofOfRAFlag = (Boolean) ((BOOLEAN)seq.getComponentAt(i++)).getValue();
			} catch (Exception et) {
				throw new CodingException("'entrustProofOfRAFlag' must be an BOOLEAN");
			}

		} catch (Exception e) {
			// The cause is not chained, only its message, so the original stack trace is lost.
			throw new CodingException("EntrustCapabilitiesSyntax decode error - " + e.getMessage());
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
		// Encode EntrustCapabilitiesSyntax:
		//
		//   EntrustCapabilitiesSyntax ::= SEQUENCE
		//	   {
		// 		  entrustProofOfRAFlag BOOLEAN DEFAULT FALSE
		// 	   }
		//
		SEQUENCE seq = new SEQUENCE();

		//
		// entrustProofOfRAFlag
		//
		if (entrustProofOfRAFlag != null)
			seq.addComponent(new BOOLEAN(entrustProofOfRAFlag.booleanValue()));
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
