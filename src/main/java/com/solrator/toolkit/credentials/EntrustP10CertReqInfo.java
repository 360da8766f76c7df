package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.security.PublicKey;
import java.security.SignatureException;
import java.util.List;

/**
 * A certificate request for the {@link EntrustP10CertRetriever} class.  This class contains
 * the certificate definition for the certificate request and the public key to be certified.
 * It may also contain the certificate that was issued together with any CA certificates that
 * were received from the Entrust Authority Security Manager (EASM).
 */
public class EntrustP10CertReqInfo extends EntrustPKIXCMPInjectedCertReqInfo {

    private X509Certificate userCertificate;

    private X509Certificate caCertificate;

    private X509Certificate rootCACertificate;

    private List<X509Certificate> intermediateCACertificates;

	/**
	 * EntrustP10CertReqInfo constructor
	 *
	 * @param publicKey		The user's public key
	 * @param certDefn 		The name of an Entrust-defined certificate definition
     * @param extensions	Optional extensions that will be added to the user's certificate
	 */
    public EntrustP10CertReqInfo(PublicKey publicKey, String certDefn, X509Extensions extensions) {
    	// A null definition name yields a null ID, which is handed on unchanged to the superclass.
    	this(publicKey, ((certDefn == null) ? (EntrustCertInfoId)null : new EntrustCertInfoId(certDefn, null)), extensions);
    }

	/**
	 * EntrustP10CertReqInfo constructor
	 *
	 * @param publicKey		The user's public key
	 * @param certDefnId	The unique ID of an Entrust-defined certificate definition
     * @param extensions	Optional extensions that will be added to the user's certificate
	 */
	public EntrustP10CertReqInfo(PublicKey publicKey, EntrustCertInfoId certDefnId, X509Extensions extensions) {

    	super(certDefnId);

        // The key check runs after super because the superclass call must come first. A null key
        // therefore fails only after the superclass has taken the ID.
        if (publicKey == null) {
        	throw new IllegalArgumentException("The public key being certified is required");
        }
    	setPublicKey(publicKey);
        // Extensions are optional; null is stored as given.
        setX509Extensions(extensions);
    }

	/**
	 * EntrustP10CertReqInfo constructor
	 *
	 * @param p10CertReq	The certificate request being signed.  The public key and extensions (if any)
     *                      will be obtained from the certificate request.
	 * @param certDefn		The name of an Entrust-defined certificate definition
	 */
    public EntrustP10CertReqInfo(CertificateRequest p10CertReq, String certDefn) {
    	this(p10CertReq, ((certDefn == null) ? (EntrustCertInfoId)null : new EntrustCertInfoId(certDefn, null)));
    }

	/**
	 * EntrustP10CertReqInfo constructor
	 *
	 * @param p10CertReq	The certificate request being signed.  The public key and extensions (if any)
     *                      will be obtained from the certificate request.
	 * @param certDefnId	The unique ID of an Entrust-defined certificate definition
	 */
	public EntrustP10CertReqInfo(CertificateRequest p10CertReq, EntrustCertInfoId certDefnId) {
    	super(certDefnId);
    	// The request must be non-null and must carry a public key before its signature is
    	// checked.
    	if (p10CertReq == null) {
    		throw new IllegalArgumentException("The P10 certificate request is required");
    	}
        PublicKey pKey = p10CertReq.getPublicKey();
        if (pKey == null) {
        	throw new IllegalArgumentException("The P10 certificate request must contain a public key");
        }
    	setPublicKey(pKey);

    	// signature verification is a good check for a valid request
    	boolean verificationOK;
    	try {
    		// A false result and a SignatureException both reject the request, so any request that
    		// is not correctly self-signed fails construction. The public key set just above is
    		// never observable because the constructor throws.
    		verificationOK = p10CertReq.verify();
    	}
    	catch (SignatureException ex) {
    		// regardless of the cause, the request is not a valid self signed request
    		throw new IllegalArgumentException("The P10 certificate request signature verification failed (certificate request may have been tampered or may not be self signed): " + ex.toString());
    	}
    	if (!verificationOK) {
    		throw new IllegalArgumentException("Signature not valid (certificate request may have been tampered or may not be self signed)");
    	}
		// No extensionRequest attribute, or an empty one, is not an error: the constructor returns
		// early and no extensions are set.
		Attribute[] extensionRequestAttributes = p10CertReq.getAttributes(ObjectID.extensionRequest);
		if (extensionRequestAttributes == null || extensionRequestAttributes.length == 0) {
			return;
		}
		// A request carrying two or more extensionRequest attributes is rejected rather than
		// merging or picking one.
		if (extensionRequestAttributes.length > 1) {
			throw new IllegalArgumentException("Invalid attributes in P10 certificate request: Multiple 'extensionRequest' attributes found; only a single 'extensionRequest' attribute is permitted");
		}

		ASN1Object[] extensionRequestValues = extensionRequestAttributes[0].getValue();

		// it must be the case that we have just one attribute value
        if (extensionRequestValues == null || extensionRequestValues.length != 1) {
        	throw new IllegalArgumentException("Invalid attributes in P10 certificate request: 'extensionRequest' attributes must have a single attribute value; " + ((extensionRequestValues == null) ? 0 : extensionRequestValues.length) + " values found");
        }
    	try {
    		// Parse failures are rethrown as IllegalArgumentException, so every constructor
    		// failure surfaces as the same unchecked exception type.
    		setX509Extensions(new X509Extensions(extensionRequestValues[0]));
    	}
    	catch (X509ExtensionException ex) {
    		throw new IllegalArgumentException("Invalid attributes in P10 certificate request: " + ex.toString());
    	}
    }

    /**
     * Returns the user's certificate
     *
     * @return	The user's certificate; null unless the user's certificate was retrieved by {@link EntrustP10CertRetriever#retrieveUserCerts(com.solrator.toolkit.util.SecureStringBuffer, com.solrator.toolkit.util.AuthorizationCode, EntrustP10CertReqInfo[])}
     */
    public X509Certificate getUserCertificate() {
        return this.userCertificate;
    }

    /**
     * Returns the CA certificate
     *
     * @return	The CA certificate; null unless the user's certificate was retrieved by {@link EntrustP10CertRetriever#retrieveUserCerts(com.solrator.toolkit.util.SecureStringBuffer, com.solrator.toolkit.util.AuthorizationCode, EntrustP10CertReqInfo[])}
     */
    public X509Certificate getCACertificate() {
        return this.caCertificate;
    }

    /**
     * Returns the Root CA certificate
     *
     * @return	The Root CA certificate; null unless it was returned when the user's certificate was retrieved by {@link EntrustP10CertRetriever#retrieveUserCerts(com.solrator.toolkit.util.SecureStringBuffer, com.solrator.toolkit.util.AuthorizationCode, EntrustP10CertReqInfo[])}
     */
    public X509Certificate getRootCACertificate() {
        return this.rootCACertificate;
    }

    /**
     * Returns any intermediate CA certificates
     *
     * @return	A list of intermediate CA certificates; null unless they were returned when the user's certificate was retrieved by {@link EntrustP10CertRetriever#retrieveUserCerts(com.solrator.toolkit.util.SecureStringBuffer, com.solrator.toolkit.util.AuthorizationCode, EntrustP10CertReqInfo[])}
     */
    public List<X509Certificate> getIntermediateCACertificates() {

        return this.intermediateCACertificates;
    }

    /**
     * These setters are package-private so that code outside this package cannot set them. Until a
     * retrieval succeeds, every certificate field stays null.
     */
    void setUserCertificate(X509Certificate userCertificate) {
        this.userCertificate = userCertificate;
    }

    void setCACertificate(X509Certificate caCertificate) {
        this.caCertificate = caCertificate;
    }

    void setRootCACertificate(X509Certificate rootCACertificate) {
        this.rootCACertificate = rootCACertificate;
    }

    /**
     * The list reference is stored without copying.
     */
    void setIntermediateCACertificates(List<X509Certificate> intermediateCACertificates) {
        this.intermediateCACertificates = intermediateCACertificates;
    }

}
