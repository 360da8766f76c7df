package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/** An InhibitAnyPolicy extension. This extension can only be
 *  used in an Issuer Certificate.
 */
public class InhibitAnyPolicy extends V3Extension {

	/** The InhibitAnyPolicy extension
	 *  object ID.
	 */
	public static final ObjectID oid = new ObjectID("2.5.29.54",
		"InhibitAnyPolicy");

	/**
	 * -1 stands for "not set". Every negative value is treated the same way.
	 */
	private BigInteger inhibitValue = BigInteger.valueOf(-1);

	public InhibitAnyPolicy() {}

	public InhibitAnyPolicy(int value) {
		// A negative value leaves the extension unset, and it then encodes as null.
		inhibitValue = BigInteger.valueOf(value);
	}

	/** Decodes the content of this X.509 extension from the ASN.1 structure.
	 *
	 *  @param obj the ASN1Object to decode.
	 */
	public void init(ASN1Object obj) throws X509ExtensionException {
		try {
			// A value that is not a BigInteger is ignored, so the previous value, -1 on a new
			// instance, remains.
			inhibitValue = (BigInteger)obj.getValue();
		} catch (ClassCastException x) {
			// Hopefully we won't get in here.
		}
	}

	public void setInhibitAnyPolicy(int value){
		inhibitValue = BigInteger.valueOf(value);
	}

	/**
	 * Get the inhibit Any Policy value.
	 * @return The inhibit Any Policy value, if set. Or -1 if not set.
	 */
	public int getInhibitAnyPolicy(){
		try{
			int result = inhibitValue.intValue();
			// Every negative maps to -1. This includes values above the int range: 2^31 reads as
			// -2147483648 and is returned as -1.
			if(result < 0){
				result = -1;
			}
			return result;
		}catch (ClassCastException x) {
			// shouldn't get here.
			throw x;
		}
	}

	/** Returns the ASN.1 structure of this object.
	 *
	 *  @return an ASN1Object representing this object.
	 */
	public ASN1Object toASN1Object() {
		try{
			// When unset (negative), returns null instead of an INTEGER.
			if (inhibitValue.intValue() >= 0)
				return new INTEGER(inhibitValue);
			else
				return null;
		}catch (ClassCastException x) {
			// shouldn't get here.
			throw x;
		}
	}

	public int hashCode() {
		return oid.hashCode();
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public String toString() {
		StringBuffer text = new StringBuffer();

		try{
			// Gives an empty string when the value is unset.
			if (inhibitValue.intValue() >= 0) {
				text.append("inhibit any policy: " + inhibitValue.intValue());
			}
		}catch (ClassCastException x) {
			// shouldn't get here.
			throw x;
		}
		return text.toString();
	}

}
