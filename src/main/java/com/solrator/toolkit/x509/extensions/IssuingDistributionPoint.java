package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.DistributionPointName;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/** The Issuing Distribution Point. This is a critical extension when
   present. It is only found in a CRL.
 */
public class IssuingDistributionPoint extends V3Extension {

	/** Object ID for this extension.
	 */
	public static final ObjectID oid = new ObjectID("2.5.29.28",
		"IssuingDistributionPoint");

	private DistributionPointName distributionPoint = null;
	private boolean onlyContainsUserCerts = false;
	private boolean onlyContainsCACerts = false;
	/**
	 * -1 when no ReasonFlags were decoded or set. toASN1Object omits -1 and 0, and encodes every
	 * other value.
	 */
	private int reasons = -1;
	private boolean indirectCRL = false;

	public IssuingDistributionPoint() {}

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
 			// Each component is dispatched on its context tag, and unknown tags are skipped.
 			// Absent fields keep their current values, because init resets nothing.
 			for (int i=0 ; i<obj.countComponents() ; i++) {

				ASN1Object o = obj.getComponentAt(i);
				switch (o.getAsnType().getTag()) {

				// Distribution Point Name
				case 0:
					// Tag 0 is explicit, so getValue unwraps the inner object passed on.
					distributionPoint = new DistributionPointName(
						(ASN1Object)o.getValue());
					break;

				// onlyContainsUserCerts
				case 1:
					// Implicitly tagged booleans arrive as raw content bytes, and any non-zero
					// first byte counts as true.
					byte[] bOnlyContainsUserCerts = (byte[])o.getValue();
					onlyContainsUserCerts = false;
					if (bOnlyContainsUserCerts[0] != 0)
						onlyContainsUserCerts = true;
					break;

				// onlyContainsCACerts
				case 2:
					byte[] bOnlyContainsCACerts = (byte[])o.getValue();
					onlyContainsCACerts = false;
					if (bOnlyContainsCACerts[0] != 0)
						onlyContainsCACerts = true;
					break;

				// ReasonFlags
				case 3:
					// Tag 3 is implicit, so the value is the BIT STRING content: the unused-bits
					// count, then the flag bytes. Only the first flag byte is kept.
					byte[] b = (byte[])o.getValue();
					// The byte is taken unsigned, so 0x80 becomes 128.
					reasons = (b.length > 1) ? (b[1] & 0xFF) : 0;
					break;

				// IndirectCRL
				case 4:
					byte[] bIndirectCRL = (byte[])o.getValue();
					indirectCRL = false;
					if (bIndirectCRL[0] != 0)
						indirectCRL = true;
					break;

				}

			}

		} catch (CodingException e) {
			// A decoding failure is wrapped, keeping only the message.
			throw new X509ExtensionException(e.getMessage());
		}
	}

	/** Returns the ASN.1 structure of this object.
	 *
	 *  @return an ASN1Object representing this object.
	 */
	public ASN1Object toASN1Object() throws X509ExtensionException {

		// toByteArray gives {0x01} and {0x00}. As implicit OCTET_STRINGs, these become the
		// boolean's content bytes.
		final BigInteger TRUE = BigInteger.valueOf(1);
		final BigInteger FALSE = BigInteger.valueOf(0);

		try {
			SEQUENCE crd = new SEQUENCE();

			if (distributionPoint != null) {
				ASN1Object dp = distributionPoint.toASN1Object();
				crd.addComponent(new CON_SPEC(0, dp));
			}

			// False is the default and is omitted, so tags 1, 2 and 4 appear in the output
			// only when true.
			if (onlyContainsUserCerts)
				crd.addComponent(new CON_SPEC(
					1, new OCTET_STRING(TRUE.toByteArray()), true));

			if (onlyContainsCACerts)
				crd.addComponent(new CON_SPEC(
					2, new OCTET_STRING(TRUE.toByteArray()), true));

			// A reasons value of zero or -1 is omitted. Tag 3 is encoded implicitly.
			if (reasons != 0 && reasons != -1) {
				byte[] b = new byte[1];
				// The cast keeps the low 8 bits, so 0x1FF is written as 0xFF.
				b[0] = (byte)reasons;
				BIT_STRING reasonFlags = new BIT_STRING(b);
				crd.addComponent(new CON_SPEC(3, reasonFlags, true));
			}

			if (indirectCRL)
				crd.addComponent(new CON_SPEC(
					4, new OCTET_STRING(TRUE.toByteArray()), true));

			// Components are in tag order 0 to 4, matching the order init reads them.
			return crd;

		} catch (CodingException e) {
			throw new X509ExtensionException(e.getMessage());
		}
	}


	/** Sets distribution point
	 */
	public void setDistributionPoint(DistributionPointName distributionPoint){
		this.distributionPoint = distributionPoint;
	}

	/** Gets distribution point
	 */
	public DistributionPointName getDistributionPoint(){
		return distributionPoint;
	}

	/** Sets onlyContainsUserCerts
	 */
	public void setOnlyContainsUserCerts(boolean onlyContainsUserCerts){
		this.onlyContainsUserCerts = onlyContainsUserCerts;
	}

	/** Gets the value onlyContainsUserCerts
	 */
	public boolean getOnlyContainsUserCerts(){
		return onlyContainsUserCerts;
	}

	/** Sets onlyContainsCACerts
	 */
	public void setOnlyContainsCACerts(boolean onlyContainsCACerts){
		this.onlyContainsCACerts = onlyContainsCACerts;
	}

	/** Gets the value onlyContainsCACerts
	 */
	public boolean getOnlyContainsCACerts(){
		return onlyContainsCACerts;
	}

	/** Sets reasons
	 */
	public void setReasons(int reasons){
		this.reasons = reasons;
	}

	/** Gets the value reasons
	 */
	public int getReasons(){
		return reasons;
	}

	/** Gets the value indirectCRL
	 */
	public boolean getIndirectCRL(){
		// Only init sets indirectCRL; on a new instance it stays false.
		return indirectCRL;
	}

	public int hashCode() {
		return oid.hashCode();
	}

	public String toString() {
		StringBuffer text = new StringBuffer();

		if (distributionPoint != null)
			text.append(distributionPoint.toString() + "\n");
		text.append("onlyContainsUserCerts = "+onlyContainsUserCerts+"\n");
		text.append("onlyContainsCACerts = "+onlyContainsCACerts+"\n");
		// Shows reasons as a signed decimal, so it prints -1 when absent.
		text.append("onlySomeReasons = "+reasons+"\n");
		text.append("indirectCRL = "+indirectCRL);
		return text.toString();
	}

}
