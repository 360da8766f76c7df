package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

/**
	EntrustEventList, an event list carried as an OCTET STRING.

	<br>

	<pre>
	entrustEventList OBJECT IDENTIFIER ::= {2 16 840 1 114027 50 14 }

	EntrustEventList ::= OCTET STRING
	</pre>
 */
public class EntrustEventList implements ASN1Type {

	/**
		The ObjectID for an EntrustEventList
	*/
	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.14", "entrustEventList");

	// ==================================================================
	// Class Attributes.
	// ==================================================================

	// ==================================================================
	// Instance Attributes.
	// ==================================================================
	private byte[] eventList;

	// ------------------------------------------------------------------
	// Constructor Methods.
	// ------------------------------------------------------------------
	/**
		Construct an EntrustEventList from its component parts.

		@param eventList An octet string representing an event list.
	*/
	public EntrustEventList(
		byte[] eventList) {

		// A null list is rejected here; an empty array is accepted and encodes as a zero-length
		// OCTET STRING.
		setEventList(eventList);
	}

	/**
		Create an EntrustEventList from its ASN.1 encoding.
	*/
	public EntrustEventList(
		ASN1Object obj) throws iaik.asn1.CodingException {

		decode(obj);
	}

	// ------------------------------------------------------------------
	// Instance Access Methods.
	// ------------------------------------------------------------------
	/**
		Return the Event List.
	*/
	public byte[] getEventList() {
		// Returns the stored array itself, so changes made by the caller show up in later
		// encodings.
		return eventList;
	}

	// ------------------------------------------------------------------
	// Instance Set Methods.
	// ------------------------------------------------------------------
	/**
		Set the Event List.

		@param eventList An octet string representing an event list.
	*/
	private void setEventList(
		byte[] eventList) {

		if (eventList == null) throw new IllegalArgumentException("'eventList' cannot be null");

		// The array is stored as given, so the caller and this object share it.
		this.eventList = eventList;
	}

	// ------------------------------------------------------------------
	// ASN.1 Decode Methods.
	// ------------------------------------------------------------------
	/**
		Decode (ie parse) an Event List.

		@param obj The ASN1Object to be decoded.
		@exception iaik.asn1.CodingException An error occurred while trying to decode 'obj'.
		@exception java.lang.IllegalArgumentException 'obj' is null.
	*/
	public void decode(
		ASN1Object obj) throws iaik.asn1.CodingException {

		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		try {
			// Any non-OCTET STRING input fails the cast and is reported as a CodingException.
			eventList = (byte[])((OCTET_STRING)obj).getValue();
		}
		catch (Exception e) {
			throw new iaik.asn1.CodingException("EntrustEventList decode error - must be an OCTET_STRING");
		}
	}

	// ------------------------------------------------------------------
	// ASN.1 Encode Methods.
	// ------------------------------------------------------------------
	/**
		Encode the EntrustEventList.

		@return The ASN.1 Encoding.
	*/
	public ASN1Object toASN1Object() {
		// The encoding is the bare OCTET STRING with no wrapper, as the "::= OCTET STRING"
		// definition states.
		return (new OCTET_STRING(eventList));
	}

	// ------------------------------------------------------------------
	// Misc Methods.
	// ------------------------------------------------------------------
	/**
		Return a String representation of this EntrustEventList.
	*/
	public String toString() {
		ASN1Object obj = toASN1Object();
		return(ASN1.print(obj));
	}
}
