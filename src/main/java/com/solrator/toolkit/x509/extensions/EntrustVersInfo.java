package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralString;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/** A Version Info extension. Use this extension to provide
 *  vendor-specific version information.
 */
public class EntrustVersInfo extends V3Extension {

	/** The Version Info extension object ID.
	 */
	public static final ObjectID oid = new ObjectID("1.2.840.113533.7.65.0",
		"EntrustVersInfo");

	private String entrustVers = null;
	private byte entrustInfo = 0;

	public EntrustVersInfo() {}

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
				// Component 0 carries the version string, so obj must be a constructed value such
				// as a SEQUENCE.
				ASN1Object ver = obj.getComponentAt(0);
				entrustVers	= (String)ver.getValue();
				// For "Entrust/Solo", component 1 is not read and the flags become 0. Every other
				// version must have a BIT_STRING at index 1.
				if (!entrustVers.equals("Entrust/Solo")) {
					BIT_STRING info = (BIT_STRING)obj.getComponentAt(1);
					byte[] bInfo = (byte[])info.getValue();
					// Only the first byte of the bit string is kept.
					entrustInfo = bInfo[0];
			}
				else
					entrustInfo = 0;
		} catch (CodingException e) {
			throw new X509ExtensionException(e.getMessage());
		}
	}

	/** Returns the ASN.1 structure of this object.
	 *
	 *  @return an ASN1Object representing this object.
	 */
	public ASN1Object toASN1Object() {
		// Returns null until a version has been decoded.
		if (entrustVers != null) {
			SEQUENCE as = new SEQUENCE();
			as.addComponent(new GeneralString(entrustVers));

			// Always writes a one-byte bit string, even for "Entrust/Solo", where decoding did not
			// need one.
			byte[] baBits = new byte[1];
			baBits[0] = entrustInfo;
			as.addComponent(new BIT_STRING(baBits));
			return as;
		}
		else
			return null;
	}

	public String getEntrustVers() {
		return entrustVers;
	}

	public byte getEntrustInfo() {
		return entrustInfo;
	}

	public int hashCode() {
		return oid.hashCode();
	}

	public String toString() {
		StringBuffer text = new StringBuffer();

		text.append("version: " + entrustVers +  " ");
		// Prints bits least significant first, so flags 0x01 appear as "10000000".
		for (int i=0 ; i<8 ; i++)
			if ((entrustInfo&(1<<i)) == 0)
				text.append("0");
			else
				text.append("1");

		return text.toString();
	}

}
