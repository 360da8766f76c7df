/*
 * Holds the settings for one OCSP responder: where to reach it, which CA DNs it serves, how the
 * CertID is hashed and the request signed, timeouts, retries and optional SSL plumbing. The
 * responder location is stored in two linked forms, a GeneralName and a URL, and setAccessLocation
 * and setURLLocation each clear both before setting, so whichever is called last decides both.
 * Numeric setters clamp out-of-range input, and the algorithm setters that take names keep the
 * previous algorithm when a name is not recognised, only tracing it. The SSL fields are left out
 * of equals, hashCode and shallowCopy.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class OCSPConfiguration {
	static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.revocation.ocsp.OCSPConfiguration",
			"OCSPConfiguration");

	/**
	 * Upper bound enforced by setRetries; for example setRetries(9) stores 6.
	 */
	public static final int MAX_RETRIES = 6;

	// GENERAL REQUEST INFO
	private boolean includeAcceptableResponses = false;

	// RESPONDER CONFIGURATION
	private GeneralName accessLocation = null; // type (must be URL) and
												// location of the OCSP
												// responder
	private ArrayList cadnList = new ArrayList(); // distinguished name of the
													// CA for this responder
	private AlgorithmID certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha256;
	/**
	 * Defaults to 0; setConnectTimeout turns any negative value into 0.
	 */
	private int connectTimeout = 0;
	private boolean includeRequestorName = true;
	private boolean signRequest = false;
	private int readTimeout = 0;
	/**
	 * Defaults to 2 and is kept within 0..MAX_RETRIES by setRetries.
	 */
	private int retries = 2;
	/**
	 * Values meant for includeVerificationChain; setSignRequest stores whatever int it is given
	 * without checking it against these.
	 */
	public static final int INCLUDE_VERIFICATION_CERT = 0;
	public static final int INCLUDE_ALL_CERTS = 1;
	public static final int INCLUDE_NONE = 2;
	private int includeVerificationChain = INCLUDE_VERIFICATION_CERT;

	private AlgorithmID signingAlgorithm = AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;
	private ArrayList responderCertificateList = new ArrayList(); // user
																	// certificates
																	// specified
																	// to verify
																	// the
																	// responder
	private URL urlLocation = null; // URL for the OCSP responder

	/**
	 * Defaults to true; compared in equals and copied by shallowCopy.
	 */
	private boolean aiaChecking = true; // use Authority Information Access
										// extension
	private boolean useNonce = false;

	/**
	 * These three are only set together through setSSLConfiguration, and a shallowCopy leaves them
	 * null.
	 */
	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier;
	private URLStreamHandler streamHandler;

	public OCSPConfiguration() {
	}

	public OCSPConfiguration(GeneralName accessLocation) {
		setAccessLocation(accessLocation);
	}

	public OCSPConfiguration(URL urlLocation) {
		setURLLocation(urlLocation);
	}

	/**
	 * Null is ignored. List order is insertion order, and MultiOCSPLocalRevocationChecker
	 * registers its checker under each DN in that order; an empty list makes it a default
	 * configuration instead.
	 */
	public void addCADN(Name cadn) {
		// equality is checked per object
		if (cadn != null && !cadnList.contains(cadn))
			cadnList.add(cadn);
	}

	/**
	 * Elements that are not Name instances are skipped silently; each Name goes through addCADN,
	 * so nulls and duplicates are dropped too.
	 */
	public void addCADNList(ArrayList cadnList) {
		if (cadnList != null)
			for (int i = 0; i < cadnList.size(); i++)
				if (cadnList.get(i) instanceof Name)
					addCADN((Name) cadnList.get(i));
	}

	public void addCADNList(Name[] cadnList) {
		if (cadnList == null)
			return;
		for (int i = 0; i < cadnList.length; i++)
			addCADN(cadnList[i]);
	}

	public void addResponderCertificate(X509Certificate responderCertificate) {
		// equality is checked per object
		if (responderCertificate != null && !responderCertificateList.contains(responderCertificate))
			responderCertificateList.add(responderCertificate);
	}

	/**
	 * Elements that are not X509Certificate instances are skipped silently; the rest go through
	 * addResponderCertificate.
	 */
	public void addResponderCertificates(ArrayList cadnList) {
		if (cadnList != null)
			for (int i = 0; i < cadnList.size(); i++)
				if (cadnList.get(i) instanceof X509Certificate)
					addResponderCertificate((X509Certificate) cadnList.get(i));
	}

	public void addResponderCertificates(X509Certificate[] cadnList) {
		if (cadnList == null)
			return;
		for (int i = 0; i < cadnList.length; i++)
			addResponderCertificate(cadnList[i]);
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a plain one. Both
	 * lists are compared in order, so two configurations given the same DNs in a different order
	 * are not equal. The signing algorithm is compared by OID only.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj == null || obj.getClass() != this.getClass())
			return false;

		OCSPConfiguration ob = (OCSPConfiguration) obj;

		if (!equalsNullSafe(ob.accessLocation, this.accessLocation))
			return false;

		if (!equalsNullSafe(ob.urlLocation, this.urlLocation))
			return false;

		if (ob.aiaChecking != this.aiaChecking)
			return false;

		if (!ob.responderCertificateList.equals(this.responderCertificateList))
			return false;

		if (!ob.signingAlgorithm.equalOIDs(this.signingAlgorithm))
			return false;

		if (!ob.certIDHashAlgorithm.equals(this.certIDHashAlgorithm))
			return false;

		if (!ob.cadnList.equals(this.cadnList))
			return false;

		if (ob.signRequest != this.signRequest)
			return false;

		if (ob.includeVerificationChain != this.includeVerificationChain)
			return false;

		if (ob.connectTimeout != this.connectTimeout)
			return false;

		if (ob.readTimeout != this.readTimeout)
			return false;

		if (ob.retries != this.retries)
			return false;

		if (ob.useNonce != this.useNonce)
			return false;

		if (ob.includeRequestorName != this.includeRequestorName)
			return false;

		if (ob.includeAcceptableResponses != this.includeAcceptableResponses)
			return false;

		return true;
	}

	public GeneralName getAccessLocation() {
		return accessLocation;
	}

	public boolean getAIAChecking() {
		return aiaChecking;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it affect this configuration and
	 * any shallowCopy that shares it.
	 */
	public ArrayList getCADNList() {
		return cadnList;
	}

	/**
	 * Returns a new array holding the list's current contents, so changing the array does not
	 * change the configuration.
	 */
	public Name[] getCADNs() {
		Name[] cadns = null;
		if (cadnList != null) {
			cadns = (Name[]) cadnList.toArray(new Name[cadnList.size()]);
		}

		return cadns;
	}

	public AlgorithmID getCertIDHashAlgorithm() {
		return this.certIDHashAlgorithm;
	}

	public int getConnectTimeout() {
		return this.connectTimeout;
	}

	public boolean getIncludeAcceptableResponses() {
		return this.includeAcceptableResponses;
	}

	public boolean getIncludeRequestorName() {
		return this.includeRequestorName;
	}

	public int getReadTimeout() {
		return this.readTimeout;
	}

	public ArrayList getResponderCertificateList() {
		return responderCertificateList;
	}

	/**
	 * Like getCADNs, this builds a new array from the live responder certificate list.
	 */
	public X509Certificate[] getResponderCertificates() {
		X509Certificate[] certs = null;
		if (responderCertificateList != null) {
			certs = (X509Certificate[]) responderCertificateList.toArray(new X509Certificate[responderCertificateList.size()]);
		}

		return certs;
	}

	public int getRetries() {
		return this.retries;
	}

	public AlgorithmID getSigningAlgorithm() {
		return this.signingAlgorithm;
	}

	public int getIncludeVerificationChain() {
		return this.includeVerificationChain;
	}

	public boolean getSignRequest() {
		return this.signRequest;
	}

	public URL getURLLocation() {
		return urlLocation;
	}

	public boolean getUseNonce() {
		return useNonce;
	}

	/**
	 * The first step adds the four ints before multiplying, so timeouts of 1000/0 and 0/1000
	 * contribute the same. Booleans map true to 0 and false to 1. With the defaults the first step
	 * gives 31*7 + (0+0+2+0) = 219.
	 */
	@Override
	public int hashCode() {
		int hashCode = 7;

		hashCode = 31 * hashCode + connectTimeout + readTimeout + retries + includeVerificationChain;
		hashCode = 31 * hashCode + (true == aiaChecking ? 0 : 1);
		hashCode = 31 * hashCode + (true == signRequest ? 0 : 1);
		hashCode = 31 * hashCode + (true == useNonce ? 0 : 1);
		hashCode = 31 * hashCode + (true == includeRequestorName ? 0 : 1);
		hashCode = 31 * hashCode + (true == includeAcceptableResponses ? 0 : 1);
		hashCode = 31 * hashCode + (null == responderCertificateList ? 0 : responderCertificateList.hashCode());
		hashCode = 31 * hashCode + (null == accessLocation ? 0 : accessLocation.hashCode());
		hashCode = 31 * hashCode + (null == urlLocation ? 0 : urlLocation.hashCode());
		hashCode = 31 * hashCode + (null == signingAlgorithm ? 0 : signingAlgorithm.hashCode());
		hashCode = 31 * hashCode + (null == certIDHashAlgorithm ? 0 : certIDHashAlgorithm.hashCode());
		hashCode = 31 * hashCode + (null == cadnList ? 0 : cadnList.hashCode());

		return hashCode;
	}

	/**
	 * Two nulls count as a match; otherwise the result is cand.equals(ref).
	 */
	private boolean equalsNullSafe(Object cand, Object ref) {
		if (cand != null) {
			if (!cand.equals(ref))
				return false;
		} else {
			// candidate object was null
			// if reference is null, it's a match, else not
			if (ref != null)
				return false;
		}

		return true;
	}

	public void removeCADN(Name cadn) {
		if (cadn != null)
			cadnList.remove(cadn);
	}

	public void removeResponderCertificate(X509Certificate cert) {
		if (cert != null)
			responderCertificateList.remove(cert);
	}

	/**
	 * Both fields are cleared first, so a null or non-URI argument leaves no location at all. A
	 * URI whose text is not a valid URL keeps the GeneralName but leaves urlLocation null.
	 */
	public void setAccessLocation(GeneralName accessLocation) {
		this.accessLocation = null;
		this.urlLocation = null;
		if (accessLocation == null)
			return;

		if (accessLocation.getType() == GeneralName.uniformResourceIdentifier) {
			URL temp = convertAccessLocation(accessLocation);
			if (temp != null)
				this.urlLocation = temp;
			this.accessLocation = accessLocation;
			return;
		}

		// the access location is not of URI format
		log.trace(
				"The Access Location is not in a URL format.  It is of type " + accessLocation.getType()
						+ " (See GeneralName) class for type information",
				TraceLevel.BASIC);
	}

	public void setAIAChecking(boolean aiaChecking) {
		this.aiaChecking = aiaChecking;
	}

	/**
	 * Matches one of four names ignoring case; for example "SHA384" selects id_sha384. Null or any
	 * other name keeps the current algorithm, which is sha256 by default, and only traces.
	 */
	public void setCertIDHashAlgorithm(String algorithm) {
		boolean tmp = false;
		if (algorithm != null) {
			if (algorithm.equalsIgnoreCase("sha1")) {
				tmp = true;
				certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha1;

			}
			if (algorithm.equalsIgnoreCase("sha256")) {
				tmp = true;
				certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha256;
			}
			if (algorithm.equalsIgnoreCase("sha384")) {
				tmp = true;
				certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha384;
			}
			if (algorithm.equalsIgnoreCase("sha512")) {
				tmp = true;
				certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha512;
			}
		}
		if (tmp == false) {
			// write a message to trace that it's allowed but not valid
			log.trace(
					"invalid or null CertID signing algorithm specified.  " + certIDHashAlgorithm.toString()
							+ " is set as the current CertID hashing algorithm.",
					TraceLevel.FINEST);
		}
	}

	/**
	 * Negative input is clamped, so -5 is stored as 0.
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;

		if (connectTimeout < 0)
			// negative, this is not allowed.
			this.connectTimeout = 0;
	}

	public void setIncludeAcceptableResponses(boolean includeAcceptableResponses) {
		this.includeAcceptableResponses = includeAcceptableResponses;
	}

	public void setIncludeRequestorName(boolean includeRequestorName) {
		this.includeRequestorName = includeRequestorName;
	}

	/**
	 * Negative input is clamped to 0, the same as for the connect timeout.
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		if (readTimeout < 0)
			// negative
			this.readTimeout = 0;
	}

	/**
	 * The two checks clamp at both ends: -1 is stored as 0 and 10 as MAX_RETRIES (6).
	 */
	public void setRetries(int retries) {
		this.retries = retries;

		// if it's negative, set it to be 0
		if (retries < 0)
			// negative, this is not allowed.
			this.retries = 0;

		// if it's greater than MAX, set it to be MAX
		if (retries > MAX_RETRIES)
			this.retries = MAX_RETRIES;
	}

	/**
	 * signRequest and includeVerificationChain are always stored. The algorithm changes only if
	 * the name matches one of six entries, ignoring case, for example "SHA512withRSAEncryption";
	 * otherwise the previous algorithm stays and a trace is written.
	 */
	public void setSignRequest(boolean signRequest, int includeVerificationChain, String signingAlgorithm) {
		this.signRequest = signRequest;
		this.includeVerificationChain = includeVerificationChain;
		boolean tmp = false;
		if (signingAlgorithm != null) {
			if (signingAlgorithm.equalsIgnoreCase("sha256WithRSAEncryption")) {
				tmp = true;
				this.signingAlgorithm = AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;
			}
			if (signingAlgorithm.equalsIgnoreCase("sha384WithRSAEncryption")) {
				tmp = true;
				this.signingAlgorithm = AlgorithmID.SignatureAlgs.sha384WithRSAEncryption;
			}
			if (signingAlgorithm.equalsIgnoreCase("sha512WithRSAEncryption")) {
				tmp = true;
				this.signingAlgorithm = AlgorithmID.SignatureAlgs.sha512WithRSAEncryption;
			}
			if (signingAlgorithm.equalsIgnoreCase("sha1WithRSAEncryption")) {
				tmp = true;
				this.signingAlgorithm = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption;
			}
			if (signingAlgorithm.equalsIgnoreCase("dsaWithSHA1")) {
				tmp = true;
				this.signingAlgorithm = AlgorithmID.SignatureAlgs.dsaWithSHA1;
			}
			if (signingAlgorithm.equalsIgnoreCase("ecdsaWithSHA1")) {
				tmp = true;
				this.signingAlgorithm = AlgorithmID.SignatureAlgs.ecdsaWithSHA1;
			}
		}
		if (tmp == false) {
			// write a message to trace that it's allowed but not valid
			log.trace(
					"invalid or null OCSP Request signing algorithm specified.  " + this.signingAlgorithm.toString()
							+ " is set as the current signing algorithm.",
					TraceLevel.FINEST);
		}
	}

	/**
	 * Builds a URI-type GeneralName from the URL's text, so getAccessLocation and getURLLocation
	 * stay in step.
	 */
	public void setURLLocation(URL urlLocation) {
		this.urlLocation = null;
		this.accessLocation = null;
		if (urlLocation == null)
			return;

		this.urlLocation = urlLocation;
		this.accessLocation = new GeneralName(GeneralName.uniformResourceIdentifier, urlLocation.toString());
	}

	public void setUseNonce(boolean useNonce) {
		this.useNonce = useNonce;
	}

	public void setSSLConfiguration(SSLSocketFactory factory, HostnameVerifier verifier, URLStreamHandler streamHandler) {
		this.sslSocketFactory = factory;
		this.hostnameVerifier = verifier;
		this.streamHandler = streamHandler;
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return this.sslSocketFactory;
	}

	public HostnameVerifier getHostnameVerifier() {
		return this.hostnameVerifier;
	}

	public URLStreamHandler getStreamHandler() {
		return this.streamHandler;
	}

	/**
	 * Returns null when the GeneralName is not of URI type or its text is not a well-formed URL; a
	 * malformed URL is only traced, not thrown.
	 */
	public static URL convertAccessLocation(GeneralName accessLocation) {
		URL location = null;
		if (accessLocation.getType() == GeneralName.uniformResourceIdentifier) {
			try {
				location = new URL((String) accessLocation.getName());
			} catch (MalformedURLException e) {
				// log an error message, but don't throw exception
				log.trace("OCSPConfiguraiton(): convertAccessLocation() - The URL for the AccessLocation was Malformed", e, TraceLevel.BASIC);
			}
		}

		return location;
	}
	
	/**
	 * Scalar settings are copied, but the CA DN list, the responder certificate list and the
	 * location objects are shared with this instance, so addCADN on the copy also changes the
	 * original. The SSL fields are not copied.
	 */
	public OCSPConfiguration shallowCopy()
	{
		OCSPConfiguration copy = new OCSPConfiguration();
		copy.signRequest = this.signRequest;
		copy.connectTimeout = this.connectTimeout;
		copy.readTimeout = this.readTimeout;
		copy.retries = this.retries;
		copy.aiaChecking = this.aiaChecking;
		copy.useNonce = this.useNonce;
		copy.includeRequestorName = this.includeRequestorName;
		copy.includeAcceptableResponses = this.includeAcceptableResponses;
		copy.includeVerificationChain = this.includeVerificationChain;
		copy.signingAlgorithm = this.signingAlgorithm;
		copy.certIDHashAlgorithm = this.certIDHashAlgorithm;
		copy.accessLocation = this.accessLocation;
		copy.cadnList = this.cadnList;
		copy.responderCertificateList = this.responderCertificateList;
		copy.urlLocation = this.urlLocation;
		return copy;
	}
}
