package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * This class represents the RFC 6962 precertificate poison X.509 extension.
 *
 */
public class CertificateTransparencyPoison extends V3Extension {

    /**
     * The poison extension object ID.
     */
    public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.11129.2.4.3",
    		"CertificateTransparencyPoison");

    public CertificateTransparencyPoison(){
    	// Needed for a default constructor.
    }

	public void init(ASN1Object oASN) throws X509ExtensionException {
		try{
			// The outer catch takes every exception, including the two X509ExtensionExceptions
			// thrown here. Callers therefore always see the generic "Could not parse" message.
			if(!(oASN instanceof NULL)){
				throw new X509ExtensionException("The poison extension is not encoded as an ASN.1 NULL value");
			}
			// Will only reach this line if things are okay.
			NULL nullValue = (NULL) oASN;
			// Check the value of the NULL.
			try {
				Object value = nullValue.getValue();
				if(value!=null){
					throw new X509ExtensionException("The Poison extension value is not NULL");
				}
			} catch (X509ExtensionException nve) {
				throw nve;
			}
		} catch(Exception ioe) {
			throw new X509ExtensionException("Could not parse the poison extension as an ASN.1 NULL value");
		}
	}

	public ASN1Object toASN1Object() throws X509ExtensionException {
		// Carries no state and always encodes as an ASN.1 NULL.
		return new NULL();
	}

	@Override
	public ObjectID getObjectID() {
		return oid;
	}
	
    public int hashCode() {
    	return oid.hashCode();
    }
}
