package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.x509.attr.AttributeCertificate;

/**
	The EntrustEventCertificate value, carried in certAnnContent.

	<br>

	<pre>
	entrustEventCertificate OBJECT IDENTIFIER ::= {2 16 840 1 114027 50 1}

	EntrustEventCertificate ::= Certificate
	</pre>
 */
public class EntrustEventCertificate implements ASN1Type {

	/**
		The ObjectID for an EntrustEventCertificate.
	*/
	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.1", "entrustEventCertificate");

	// ==================================================================
	// Class Attributes.
	// ==================================================================

	// ==================================================================
	// Instance Attributes.
	// ==================================================================
	private AttributeCertificate eventCertificate;

	// ------------------------------------------------------------------
	// Constructor Methods.
	// ------------------------------------------------------------------
	/**
		Construct an EntrustEventCertificate from its component parts.
	*/
	public EntrustEventCertificate(
		AttributeCertificate eventCertificate) {

		// The null check lives in the setter, so a null certificate fails here with
		// IllegalArgumentException rather than later in toASN1Object.
		setEventCertificate(eventCertificate);
	}

	/**
		Create an EntrustEventCertificate from its ASN.1 encoding.
	*/
	public EntrustEventCertificate(
		ASN1Object obj) throws iaik.asn1.CodingException {

		// Decoding goes straight into the field and bypasses the setter's null check; a failed
		// decode throws before the object can be used.
		decode(obj);
	}

	// ------------------------------------------------------------------
	// Instance Access Methods.
	// ------------------------------------------------------------------
	/**
		Return the event certificate.
	*/
	public AttributeCertificate getEventCertificate() {
		return eventCertificate;
	}

	// ------------------------------------------------------------------
	// Instance Set Methods.
	// ------------------------------------------------------------------
	/**
		Set the event certificate.
	*/
	private void setEventCertificate(
		AttributeCertificate eventCertificate) {

		if (eventCertificate == null) throw new IllegalArgumentException("'eventCertificate' cannot be null");

		this.eventCertificate = eventCertificate;
	}

	// ------------------------------------------------------------------
	// ASN.1 Decode Methods.
	// ------------------------------------------------------------------
	/**
		Decode (ie parse) an EntrustEventCertificate.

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
			// A fresh AttributeCertificate is made on every decode, so decoding again replaces the
			// earlier value rather than merging into it.
			eventCertificate = new AttributeCertificate();
			eventCertificate.decode(obj);
		}
		catch (Exception e) {
			// Every failure, including a ClassCastException or a runtime error from the library,
			// is rethrown as a CodingException carrying only the message, so callers see one
			// checked exception type.
			throw new iaik.asn1.CodingException("EntrustEventCertificate decode error - " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// ASN.1 Encode Methods.
	// ------------------------------------------------------------------
	/**
		Encode the EntrustEventCertificate.

		@return The ASN.1 Encoding.
	*/
	public ASN1Object toASN1Object() {
		// The encoding is the attribute certificate itself with no wrapper, matching the "::=
		// Certificate" definition above.
		return (eventCertificate.toASN1Object());
	}

	// ------------------------------------------------------------------
	// Misc Methods.
	// ------------------------------------------------------------------
	/**
		Return a String representation of this EntrustEventCertificate
	*/
	public String toString() {
		ASN1Object obj = toASN1Object();
		// toString encodes first, so it fails the same way toASN1Object does if the certificate is
		// unset.
		return(ASN1.print(obj));
	}
}
