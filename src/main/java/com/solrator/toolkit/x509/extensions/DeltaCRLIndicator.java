package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/** Delta CRL Indicator Extension. Identifies and describes the add-on
 *  CRL to use. Also identifies the complete CRL from which the delta
 *  must be added.
 */
public class DeltaCRLIndicator extends V3Extension {
	
	/** Object ID for this extension.
	 */
	public static final ObjectID oid = new ObjectID("2.5.29.27",
		"DeltaCRLIndicator");

	/** contains the CRL number.
	 */
	private BigInteger baseCRLNumber = BigInteger.valueOf(0);

	/**
	 * baseCRLNumber stays 0 until init runs.
	 */
	public DeltaCRLIndicator() {}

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
		// The value must be an INTEGER's BigInteger. Other types throw ClassCastException rather
		// than X509ExtensionException.
		baseCRLNumber = (BigInteger)obj.getValue();
	}

	/** Returns the ASN.1 structure of this object.
	 *
	 *  @return an ASN1Object representing this object.
	 */
	public ASN1Object toASN1Object() {
		return null;
	}

 	/** Get CRL number.
	 *
	 *  @return the CRL number.
	 */
	public BigInteger getBaseCRLNumber() {
		return baseCRLNumber;
	}

	public int hashCode() {
		return oid.hashCode();
	}

	public String toString() {
		StringBuffer text = new StringBuffer();

		// Prints in hexadecimal, so 255 appears as "0xff".
		text.append("Base CRL number: 0x" + baseCRLNumber.toString(16));
		return text.toString();
	}

}
