package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/** An Invalidity Date extension. if present it is only in an entry
 *  object in a CRL.
 */
public class InvalidityDate extends V3Extension {

	/** The Generic Invalidity Date extension object ID.
	 */
	public final static ObjectID oid = new iaik.asn1.ObjectID("2.5.29.24",
		"InvalidityDate");

	/** Contains the date the private key of the certificate
	 *  was compromised
	 */
	private ChoiceOfTime date = null;

	public InvalidityDate() {}

	/** Returns the OID of this X.509 extension
	 */
	public ObjectID getObjectID() {
		return oid;
	}

	/** Decodes the content of this X.509 extension from the ASN.1 structure.
	 *
	 *  @param obj the ASN1Object to decode.
	 */
	public void init(ASN1Object obj)
		throws X509ExtensionException
	{
		try {
			// A decoding failure is wrapped in X509ExtensionException, keeping only the message.
			date = new ChoiceOfTime(obj);
		} catch (CodingException e) {
			throw new X509ExtensionException(e.getMessage());
		}
	}

	/** Returns the ASN.1 structure of this object.
	 *
	 *  @return an ASN1Object representing this object.
	 */
	public ASN1Object toASN1Object() throws X509ExtensionException {
		// date is null until init or setDate has run, and both this and getDate need it.
		return date.toASN1Object();
	}

	/** Sets date the private key of the certificate was compromised.
	 */
	public void setDate(Date date) {
		this.date = new ChoiceOfTime(date);
		// Always encodes as GeneralizedTime, whatever the year.
		this.date.setEncodingType(ASN.GeneralizedTime);
	}

	/** Get date the private key of the certificate
	 *  was compromised.
	 */
	public Date getDate() {
		return date.getDate();
	}

	public int hashCode() {
		return oid.hashCode();
	}

	public String toString() {
		StringBuffer text = new StringBuffer();
		// Prints "date: null" before a date is set.
		text.append("date: " + date);
		return text.toString();
	}

}
