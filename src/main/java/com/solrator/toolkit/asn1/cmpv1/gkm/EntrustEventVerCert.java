package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/**
	The EntrustEventVerCert (event verification certificate) value, carried in certAnnContent.

	<br>

	<pre>
	entrustEventVerCert OBJECT IDENTIFIER ::= {2 16 840 1 114027 50 2}

	EntrustEventVerCert ::= Certificate
	</pre>
 */
public class EntrustEventVerCert implements ASN1Type {

	/**
		The ObjectID for an EntrustEventVerCert.
	*/
	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.2", "entrustEventVerCert");

	// ==================================================================
	// Class Attributes.
	// ==================================================================

	// ==================================================================
	// Instance Attributes.
	// ==================================================================
	private X509Certificate eventVerCert;

	// ------------------------------------------------------------------
	// Constructor Methods.
	// ------------------------------------------------------------------
	/**
		Construct an EntrustEventVerCert from its component parts.
	*/
	public EntrustEventVerCert(
		X509Certificate eventVerCert) {

		// The null check is in the setter, so a missing certificate fails when the object is built
		// and not when it is encoded.
		setEventVerCert(eventVerCert);
	}

	/**
		Create an EntrustEventVerCert from its ASN.1 encoding.
	*/
	public EntrustEventVerCert(
		ASN1Object obj) throws iaik.asn1.CodingException {

		// Decode sets the field directly; if it fails, the CodingException leaves the constructor.
		decode(obj);
	}

	// ------------------------------------------------------------------
	// Instance Access Methods.
	// ------------------------------------------------------------------
	/**
		Return the event verification certificate.
	*/
	public X509Certificate getEventVerCert() {
		return eventVerCert;
	}

	// ------------------------------------------------------------------
	// Instance Set Methods.
	// ------------------------------------------------------------------
	/**
		Set the event verification certificate.
	*/
	private void setEventVerCert(
		X509Certificate eventVerCert) {

		if (eventVerCert == null) throw new IllegalArgumentException("'eventVerCert' cannot be null");
		this.eventVerCert = eventVerCert;
	}

	// ------------------------------------------------------------------
	// ASN.1 Decode Methods.
	// ------------------------------------------------------------------
	/**
		Decode (ie parse) an EntrustEventVerCert.

		@param obj The ASN1Object to be decoded.
		@exception iaik.asn1.CodingException An error occurred while trying to decode 'obj'.
		@exception java.lang.IllegalArgumentException 'obj' is null.
	*/
	public void decode(
		ASN1Object obj) throws iaik.asn1.CodingException {

		if (obj == null) throw new IllegalArgumentException("'obj' cannot be null");

		try {
			// A new X509Certificate is made for each decode, so a repeated decode replaces the
			// previous certificate.
			eventVerCert = new X509Certificate();
			eventVerCert.decode(obj);
		}
		catch (Exception e) {
			// Any exception from X509Certificate.decode is turned into a CodingException, and only
			// its message is kept.
			throw new iaik.asn1.CodingException("EntrustEventVerCert decode error - " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// ASN.1 Encode Methods.
	// ------------------------------------------------------------------
	/**
		Encode the EntrustEventVerCert.

		@return The ASN.1 Encoding.
	*/
	public ASN1Object toASN1Object() {
		// Encodes the certificate itself, as "EntrustEventVerCert ::= Certificate" states.
		return (eventVerCert.toASN1Object());
	}

	// ------------------------------------------------------------------
	// Misc Methods.
	// ------------------------------------------------------------------
	/**
		Return a String representation of this EntrustEventVerCert
	*/
	public String toString() {
		ASN1Object obj = toASN1Object();
		return(ASN1.print(obj));
	}
}
