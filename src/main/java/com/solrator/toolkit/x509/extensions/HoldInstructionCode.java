package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/** A Hold Instruction Code extension. Use this extension only when the
 *  CRL Reason Code extension is present with the value of reason code
 *  'certificate hold'.
 */
public class HoldInstructionCode extends V3Extension {

	/** The Generic Hold Instruction Code object ID.
	 */
	public final static ObjectID oid = new iaik.asn1.ObjectID("2.5.29.23",
		"HoldInstructionCode");

	/** Contains the ObjectID for the hold instruction code.
	 */
	private ObjectID instructionCode = null;

	public HoldInstructionCode() {}

	/** Returns the OID of this X.509 extension
	 */
	public ObjectID getObjectID() {
		return oid;
	}

	/** Decodes the content of this X.509 extension from the ASN.1 structure.
	 *
	 *  @param obj the ASN1Object to decode.
	 */
	public void init(ASN1Object obj) throws X509ExtensionException {
		// The value itself must be an ObjectID. Anything else throws ClassCastException, not
		// X509ExtensionException.
		instructionCode = (ObjectID)obj;
	}

	/** Returns the ASN.1 structure of this object.
	 *
	 *  @return an ASN1Object representing this object.
	 */
	public ASN1Object toASN1Object() { return null; }

	/** Get instruction code.
	 *
	 *  @return the instruction code.
	 */
	public ObjectID getInstructionCode() {
		return instructionCode;
	}

	public int hashCode() {
		// The hash depends only on the OID.
		return oid.hashCode();
	}

	public String toString() {
		StringBuffer text = new StringBuffer();
		// Prints "code: null" before init.
		text.append("code: " + instructionCode);
		return text.toString();
	}
}
