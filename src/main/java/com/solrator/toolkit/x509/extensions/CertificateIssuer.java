package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

/** A Certificate Issuer extension. This must be used in a CRL
 *  Entry.A CRL can only contain serial numbers of a single
 *  certificate issuer. When it becomes possible to revoke
 *  certificates of other issuers then the certificate issuer must
 *  be put in the CRL entry.
 */
public class CertificateIssuer extends V3Extension {

	/** ObjectID of the CertificateIssuer extension.
	 */
	public static final ObjectID oid = new ObjectID("2.5.29.29",
		"CertificateIssuer");

	/** Registers this extension class under the extension OID
	 */
	static {
		X509Extensions.register(oid, CertificateIssuer.class);
	}
	
	private GeneralNames generalNames = null;

	public CertificateIssuer() {}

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
			// A decoding failure is rethrown as X509ExtensionException, keeping only the message.
			generalNames = new GeneralNames(obj);
		} catch (CodingException e) {
			throw new X509ExtensionException(e.getMessage());
		}
	}

	/** Returns the ASN.1 structure of this object.
	 *
	 *  @return an ASN1Object representing this object.
	 */
	public ASN1Object toASN1Object() {
		return null;
	}

	/** Returns the CertificateIssuer.
	 *
	 *  @return the CertificateIssuer.
	 */
	public GeneralNames getGeneralNames() {
		return generalNames;
	}

	public int hashCode() {
		// The hash depends only on the OID, so every instance hashes alike whatever names it
		// holds.
		return oid.hashCode();
	}

	public String toString() {
		StringBuffer text = new StringBuffer();

		// Needs init to have run first, since generalNames stays null until then.
		text.append(generalNames.toString());
		return text.toString();
	}

}
