package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
	The EntrustEventIdentifier value, carried in certAnnContent.

	<br>

	<pre>
	entrustEventIdentifier OBJECT IDENTIFIER ::= {2 16 840 1 114027 50 3}

	EntrustEventIdentifier ::= SEQUENCE {
		&nbsp;&nbsp;eventPartition		INTEGER
		&nbsp;&nbsp;eventPosition		INTEGER OPTIONAL }
	</pre>
 */
public class EntrustEventIdentifier implements ASN1Type {

	/**
		The ObjectID for an EntrustEventIdentifier.
	*/
	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.3", "entrustEventIdentifier");

	// ==================================================================
	// Class Attributes.
	// ==================================================================

	// ==================================================================
	// Instance Attributes.
	// ==================================================================
	private BigInteger eventPartition;
	/**
	 * Optional; null means the eventPosition INTEGER is left out of the encoding.
	 */
	private BigInteger eventPosition;

	// ------------------------------------------------------------------
	// Constructor Methods.
	// ------------------------------------------------------------------
	/**
		Construct an EntrustEventIdentifier from its component parts.

		@param eventPartition The Event Partition.
	*/
	public EntrustEventIdentifier(
		BigInteger eventPartition) {

		// Only the partition is required; set the position afterwards with setEventPosition.
		setEventPartition(eventPartition);
	}

	/**
		Create an EntrustEventIdentifier from its ASN.1 encoding.
	*/
	public EntrustEventIdentifier(
		ASN1Object obj) throws iaik.asn1.CodingException {

		decode(obj);
	}

	// ------------------------------------------------------------------
	// Instance Access Methods.
	// ------------------------------------------------------------------
	/**
		Return the Event Partition.
	*/
	public BigInteger getEventPartition() {
		return eventPartition;
	}

	/**
		Return the Event Position.
	*/
	public BigInteger getEventPosition() {
		return eventPosition;
	}

	// ------------------------------------------------------------------
	// Instance Set Methods.
	// ------------------------------------------------------------------
	/**
		Set the Event Partition.
	*/
	private void setEventPartition(
		BigInteger eventPartition ) {

		if (eventPartition == null) throw new IllegalArgumentException("'eventPartition' cannot be null");

		this.eventPartition = eventPartition;
	}

	/**
		Set the Event Position.
	*/
	public void setEventPosition(
		BigInteger eventPosition ) {

		// Null is allowed and clears the optional position.
		this.eventPosition = eventPosition;
	}

	// ------------------------------------------------------------------
	// ASN.1 Decode Methods.
	// ------------------------------------------------------------------
	/**
		Decode (ie parse) an EntrustEventIdentifier.

		@param obj The ASN1Object to be decoded.
		@exception iaik.asn1.CodingException An error occurred while trying to decode 'obj'.
		@exception java.lang.IllegalArgumentException 'obj' is null.
	*/
	public void decode(
		ASN1Object obj) throws iaik.asn1.CodingException {

		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		// clear optionals:
		eventPosition = null;
		// Set while reading components; it is not used after the loop.
		ASN1Object asn1Obj = null;
		try {
			SEQUENCE seq = null;
			try {
				// A non-SEQUENCE input makes the cast fail and is reported as a CodingException
				// rather than a ClassCastException.
				seq = (SEQUENCE)obj;
			}
			catch (Exception e) {
				throw new iaik.asn1.CodingException("must be a SEQUENCE");
			}
			int cnt = seq.countComponents();
			// One component means partition only, two means partition then position; any other
			// count is rejected here.
			if (cnt < 1) throw new iaik.asn1.CodingException("not enough components");
			if (cnt > 2) throw new iaik.asn1.CodingException("too many components");

			int i = 0;
			try {
				// The first component is always taken as the partition, in the order the schema
				// gives.
				eventPartition = (BigInteger)((INTEGER)(asn1Obj = seq.getComponentAt(i++))).getValue();
			}
			catch (Exception e) {
				throw new iaik.asn1.CodingException("'eventPartition' must be an INTEGER");
			}

			// Because cnt is at most 2, this loop runs at most once and only reads the optional
			// position.
			while (i < cnt) {
				asn1Obj = seq.getComponentAt(i);

				try {
					eventPosition = (BigInteger)((INTEGER)asn1Obj).getValue();
				}
				catch (Exception e) {
					throw new iaik.asn1.CodingException("'eventPosition' component must an INTEGER");
				}

				i++;
			}
		}
		catch (iaik.asn1.CodingException e) {
			// Only CodingExceptions are rewrapped here; the inner catches have already turned cast
			// failures into CodingExceptions.
			throw new iaik.asn1.CodingException("EntrustEventIdentifier decode error - " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// ASN.1 Encode Methods.
	// ------------------------------------------------------------------
	/**
		Encode the EntrustEventIdentifier.

		@return The ASN.1 Encoding.
	*/
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();

		try {
			seq.addComponent(new INTEGER(eventPartition));
			// The position is written only when set, so one that was decoded as absent encodes
			// back as absent.
			if (eventPosition != null) {
				seq.addComponent(new INTEGER(eventPosition));
			}
		}
		catch (IllegalArgumentException e) {
			throw e;
		}

		return seq;
	}

	// ------------------------------------------------------------------
	// Misc Methods.
	// ------------------------------------------------------------------
	/**
		Return a String representation of this EntrustEventIdentifier
	*/
	public String toString() {
		ASN1Object obj = toASN1Object();
		return(ASN1.print(obj));
	}
}
