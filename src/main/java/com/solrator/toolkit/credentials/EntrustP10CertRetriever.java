package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.PublicKeyUtil;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;
import com.solrator.toolkit.x509.policies.EntrustSigConfig;

import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for processing certificate requests for Entrust-enabled applications using the Entrust PKIX-CMP protocol.
 * <p>
 * This class provides support for retrieving user certificates for the public keys given in {@link EntrustP10CertReqInfo} requests.
 */
public class EntrustP10CertRetriever {

	// DER-encoded default RSA public keys used for protocol encryption during key recovery (placeholder values)
	private static byte[] rsa1024Key = { /* placeholder */ };

	private static byte[] rsa2048Key = { /* placeholder */ };

	private static byte[] rsa3072Key = { /* placeholder */ };
	
	// the default public encryption keys used for protocol, keyed on the RSA key type
	private final static Map<String, PublicKey> protocolEncryptionKeys;
    static {
    	// Any failure here aborts class initialisation, which makes the class unusable; no
    	// fallback exists.
    	protocolEncryptionKeys = new HashMap<String, PublicKey>();
    	try {
    		// These map keys must equal EntrustAsymKeyType.toString() for the lookup in
    		// getProtocolEncryptionKey to hit.
    		protocolEncryptionKeys.put("RSA-1024", new RSAPublicKey(rsa1024Key));
    		protocolEncryptionKeys.put("RSA-2048", new RSAPublicKey(rsa2048Key));
    		protocolEncryptionKeys.put("RSA-3072", new RSAPublicKey(rsa3072Key));
    	}
    	catch (InvalidKeyException ex) {
    		// should never happen
    		throw new EntrustLogicError("Default protocol encryption keys are not correctly formatted");
    	}
    }

	// the protocol session; created with the transport and the user
    private CmpTransaction protocolSession;

	/**
	 * EntrustP10CertRetriever constructor
	 * @param mgrTransport	The {@link ManagerTransport} instance used for communication with the Entrust Authority Security Manager
	 * @param user			The {@link User} of the user being processed
	 */
	public EntrustP10CertRetriever(ManagerTransport mgrTransport, User user) {
    	// One session serves every retrieval made through this instance, and it holds the
    	// signing-algorithm defaults set below.
    	protocolSession = new CmpTransaction(mgrTransport, user);
	}

	/**
	 * Set the default protocol signing algorithms
	 *
	 * @param algorithms A list of {@link EntrustSigConfig} items to be used if more than one algorithm is supported
	 */
	public void setDefaultProtocolSigningAlgs(List<EntrustSigConfig> algorithms) {
		protocolSession.setDefaultProtocolSigningAlgs(algorithms);
	}

	/**
	 * Return the list of {@link EntrustSigConfig} items used as defaults if more than one algorithm is supported
	 * @return	The list of {@link EntrustSigConfig} items used as defaults if more than one algorithm is supported
	 */
	public List<EntrustSigConfig> getDefaultProtocolSigningAlgs() {
		return protocolSession.getDefaultProtocolSigningAlgs();
	}

	/**
	 * Request certification for a single user certificate
	 *
	 * @param referenceNumber   			The reference number of the (user) entity for which a user certificate is being requested
	 * @param authorizationCode 			The authorization code for the (user) entity
	 * @param certReqInfo       			The certificate request containing the user's certificate definition and public key
	 *
	 * @throws EntrustPKIXCMPException	Indicates that an error occurred that prevented certification of a user certificate or the cryptographic
	 * 									components required for that certificate
	 */
	public void retrieveUserCert(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode,
			EntrustP10CertReqInfo certReqInfo) throws EntrustPKIXCMPException
	{
		// Wraps the single request in a one-element array so that it goes through the same
		// validation as the multi-request path.
		EntrustP10CertReqInfo[] reqInfo = new EntrustP10CertReqInfo[1];
		reqInfo[0] = certReqInfo;
		retrieveUserCerts(referenceNumber, authorizationCode, reqInfo);
	}

	/**
	 * Request certification for one or more user certificates
	 *
	 * @param referenceNumber   			The reference number of the (user) entity for which user certificates are being requested
	 * @param authorizationCode 			The authorization code for the (user) entity
	 * @param certReqInfo       			The array of certificate requests containing the user's certificate definitions and public keys
	 *
	 * @throws EntrustPKIXCMPException	Indicates that an error occurred that prevented certification of a user certificate or the cryptographic
	 * 									components required for one or more user certificates
	 */
	public void retrieveUserCerts(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode,
			EntrustP10CertReqInfo[] certReqInfo) throws EntrustPKIXCMPException
	{
		retrieveCerts(referenceNumber, authorizationCode, certReqInfo);
	}

	private void retrieveCerts(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode,
			EntrustP10CertReqInfo[] certReqInfo) throws EntrustPKIXCMPException
	{
		// Both null checks run before any session call, so bad arguments fail without touching the
		// session.
		if (referenceNumber == null) {
			throw new IllegalArgumentException("The user's reference number is required; 'referenceNumber' cannot be null");
		}
		if (authorizationCode == null) {
			throw new IllegalArgumentException("The user's authorization code is required; 'authorizationCode' cannot be null");
		}
		protocolSession.setUserCredentials(referenceNumber, authorizationCode.getValidatedAuthorizationCode());

		// will be storing the requests in a map keyed on the cert defn
		Map certDefns = new HashMap<>();

    	// perform some preliminary checking of the cert defns
		int numCertsInRequest = (certReqInfo == null) ? 0 : certReqInfo.length;

		// we also obtain the certificate definitions for this user
    	int checkSize = 0;
		EntrustCertTypeSettings userCertType = protocolSession.getCertTypeSettings();
		for (int i = 0; i < numCertsInRequest; i++) {
			EntrustP10CertReqInfo certReq = certReqInfo[i];
			if (certReq == null) {
				continue;
			}
	    	// Every request must name a definition that belongs to the user's certificate type;
	    	// any other definition aborts the whole call before anything is sent.
	    	EntrustCertDefnSettings certDefn = userCertType.getCertdefn(certReq.getCertDefnId());
	    	if (certDefn == null) {
	    		throw new IllegalArgumentException("A certificate request was provided for a certificate definition that does not belong to the user's certificate type '" + certReq.getCertDefnId().toMessageString() + "'; a user certificate cannot be requested for a certificate definition that is not included in the user's certificate type");
	    	}
			checkSize = certDefns.size();
			// A duplicate is detected when put leaves the size unchanged. For example, two
			// requests that resolve to the same definition give size 1 before and after the second
			// put, so the call throws. The later request has already replaced the earlier one in
			// the map at that point, but the map is then abandoned.
			certDefns.put(certDefn.getCertdefn(), certReq);
			if (checkSize == certDefns.size()) {
	    		throw new IllegalArgumentException("More than one certificate was requested for the '" + certReq.getCertDefnId().toMessageString() + "' certificate definition; at most, only one user certificate can be requested for each of the user's certificate definitions");
			}
		}

		// make sure that there is something to retrieve
		if (certDefns.size() == 0) {
			// Null entries are skipped above, so an array containing only nulls also ends up here.
			// retrieveUserCert with a null request reaches this error the same way.
			throw new IllegalArgumentException("Certification for one or more user certificates must be requested; 'certReqInfo' cannot be null or empty");
		}

		// now, make the request according to the state of the user:
		//	added ->	 	request with no protocol encryption key
		// 	keyrecover -> 	key recovery request with a protocol encryption public key

		EntrustState st = protocolSession.getUserInfo().getState();
        // Only the 'added' and 'keyrecover' states are accepted; any other state throws and
        // reports its integer value. Only key recovery supplies a protocol encryption key.
        if (st.equals(EntrustState.added)) {
        	protocolSession.requestNewCertificates(certDefns, null, null);
        }
        else if (st.equals(EntrustState.keyrecover)) {
            protocolSession.requestKeyRecovery(certDefns, getProtocolEncryptionKey(),
            		null);
        }
        else {
 			throw new EntrustPKIXCMPException("The user must be either in the 'added' or 'keyrecover' state; actual state was '" + st.intValue() + "'");
        }

        // transaction is complete; set the certificate requests to contain the certificates
        // that were successfully retrieved
		protocolSession.finishTransaction();
        for (CertificateRecord certificateRecord : protocolSession.certificateRecords) {
            X509Certificate cert = certificateRecord.getCertificate();
            // One returned certificate not in plaintext fails the entire call, even if other
            // certificates were returned correctly.
            if (cert == null) {
            	throw new EntrustPKIXCMPException("A certificate was requested for the '" + certificateRecord.getEncryptionInfoId().toMessageString() + "' certificate definition, however, the certificate that was returned is not in plaintext format (plaintext format is expected)");
            }
            // skip certificates for certificate definitions that were not requested
            EntrustP10CertReqInfo certReq = (EntrustP10CertReqInfo) certDefns.get(certificateRecord.getEncryptionInfoId());
            if (certReq == null) {
                continue;
            }
            // otherwise, make sure the public keys match
            PublicKey requestPublicKey = certReq.getPublicKey();
            // A certificate whose key does not match the request's key is skipped silently. If no
            // record matches, that request's certificate stays null and the final check below
            // rejects it.
            if (!PublicKeyUtil.checkPublicKeyMatch(requestPublicKey, cert.getPublicKey())) {
        		continue;
            }
        	// The CA, root and intermediate certificates come from the session as a whole, so
        	// every matched request receives the same values. A null value leaves the request's
        	// existing field untouched.
        	certReq.setUserCertificate(cert);
            X509Certificate caCert = protocolSession.getCACertificate();
            if (caCert != null) {
                certReq.setCACertificate(caCert);
            }
            X509Certificate rootCert = protocolSession.getRootCACertificate();
            if (rootCert != null) {
                certReq.setRootCACertificate(rootCert);
            }
            List<X509Certificate> intermediateCerts = protocolSession.getIntermediateCACertificates();
            if (intermediateCerts != null) {
            	certReq.setIntermediateCACertificates(intermediateCerts);
            }
        }
        
        // do some final checking
        for (int i = 0; i < numCertsInRequest; i++) {
        	if (certReqInfo[i] == null) {
        		continue;
        	}
        	if (certReqInfo[i].getUserCertificate() == null) {
            	throw new EntrustPKIXCMPException("A certificate was requested for the '" + certReqInfo[i].getCertDefnId().toMessageString() + "' certificate definition, but was not returned by the Entrust Authority Security Manager (EASM)");
        	}
        }
	}

	/**
	 * Return a public key to be used for protecting exchanged key pairs during key recovery.  A known default key is used
	 * for the selected RSA key type; otherwise a key pair of the selected key type is generated.
	 * @return a public key to be used for protection of the key pairs that are being recovered
	 * @throws EntrustPKIXCMPException if an error occurs when generating the protocol key pair
	 */
	private PublicKey getProtocolEncryptionKey() throws EntrustPKIXCMPException {
        EntrustAsymKeyType keyType = protocolSession.selectProtocolKeyType(true, null);
        if (keyType.isRsaKeyType()) {
        	// if the key is a public key we already know, return it
			PublicKey pubKey = protocolEncryptionKeys.get(keyType.toString());
			if (pubKey != null) {
				return pubKey;
			}
        }
        try {
        	// Only the public half is returned; this method does not keep the private key.
        	return CmpProtocolHandler.generateKeyPair(keyType).getPublic();
        }
        catch (KeyGenerationException ex) {
			// The KeyGenerationException is kept as the cause.
			StringBuilder msg = new StringBuilder();
			msg.append("Unable to generate protocol encryption key-pair");
			throw new EntrustPKIXCMPException(msg.toString(), ex);        	
        }
	}
}
