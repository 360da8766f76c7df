package com.solrator.toolkit.timestamp;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.asn1.tsp.MessageImprint;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Checks that a time-stamp token covers the given data, then finds the signing TimeStamp Authority
 * certificate and requires a single 'timeStamping' extended key-usage purpose before the
 * certificate verifier validates it.
 */
public class TimeStampVerifier {
	public static final boolean DEFAULT_ENFORCE_TSA_EXTENDED_KEY_USAGE_CRITICALITY = false;

	private CertVerifier certVerifier;
	/**
	 * Fallback signer. It is consulted only when neither the token nor the certificate store
	 * yields a certificate.
	 */
	private X509Certificate tsaCert;
	/**
	 * When false, a non-critical extended key-usage extension is accepted. Its presence and
	 * contents are still required.
	 */
	private boolean enforceExtendedKeyUsageCriticality;

	/**
	 * Creates a verifier for time-stamps.
	 *
	 * @param certVerifier - the certificate verifier used to find and validate the TimeStamp Authority certificate. Must not be null.
	 */
	public TimeStampVerifier(CertVerifier certVerifier) {
		try {
			if (certVerifier == null) throw new IllegalArgumentException("'certVerifier' cannot be null");
		}
		catch(Exception e) { throw e; }

		// set fields
		this.certVerifier = certVerifier;

		this.enforceExtendedKeyUsageCriticality = DEFAULT_ENFORCE_TSA_EXTENDED_KEY_USAGE_CRITICALITY;
	}


	/**
	 * sets the TimeStamp Authority certificate to use for time-stamp verification.
	 *
	 * @param tsaCert - the TimeStamp Authority certificate.
	 */
	public void setTsaCert(X509Certificate tsaCert) {
		// set fields
		this.tsaCert = tsaCert;
	}


	/***
	 * Set whether or not the extended key-usage extension policy on the TimeStamp Authority certificate must be critical.
	 * <p>
	 * The default setting is <i>False</i>.
	 *
	 * @param enforce - whether or not the extended key-usage extension policy on the TimeStamp Authority certificate must be critical.
	 */
	public void enforceTSAExtendedKeyUsageCriticality(boolean enforce) {
		// set field
		this.enforceExtendedKeyUsageCriticality = enforce;
	}


	/**
	 * Verifies the specified time stamp AND data it covers.
	 *
	 * @param data - the data protected by the time stamp.
	 * @param timeStampToken - the time stamp protecting the data. Must not be null.
	 *
	 * @return X509Certificate - the TimeStamp Authority certificate that is used for verifying this time-stamp.
	 *
	 * @throws IllegalArgumentException if <code>timeStampToken</code> or <code>data</code> are null.
	 * @throws TimeStampException if time stamp is invalid, does not cover the data, etc.
	 *		   See <code>TimeStampException</code> for details.
	 * 
	 */
	public X509Certificate verify(byte[] data, TimeStampToken timeStampToken) throws TimeStampException, IllegalArgumentException {
		MessageImprint	messageImprint;
		MessageImprint	localMessageImprint;
		X509Certificate	timeStampCertificate;

		try {
			if (timeStampToken == null) throw new IllegalArgumentException("'timeStampToken' cannot be null");
		}
    		catch(Exception e) { 
			throw e; 
    		}

		try {
			if (data == null) throw new IllegalArgumentException("'data' cannot be null");
		}
    		catch(Exception e) {
			throw e;
    		}

		// Check message imprint
		messageImprint = timeStampToken.getTstInfo().getMessageImprint();

		try {
			// The digest is recomputed with the algorithm named in the token. Any failure here,
			// including an unsupported algorithm, is reported as TimeStampException.
			localMessageImprint = new MessageImprint(messageImprint.getHashAlgorithm());
			localMessageImprint.calculateHashedMessage(data);
		}
		catch (Exception e) {
			throw new TimeStampException("The time-stamp validation/verification failed", e);
		}

		try {
			// Byte-for-byte comparison, so a digest of a different length also fails.
			if (!Arrays.equals(messageImprint.getHashedMessage(), localMessageImprint.getHashedMessage())) throw new TimeStampException("The time-stamp token does not correspond to the data provided (data may have been tampered)");
		}
		catch (Exception e) { 
			throw e;
		}

	  	// Runs only after the imprint matches, so a token for other data is rejected before any
	  	// certificate lookup or validation.
	  	timeStampCertificate = findTsaCertificate(timeStampToken);

		return timeStampCertificate;
	}


	/**
	 * Verifies the specified time stamp AND data it covers.
	 *
	 * @param dataStream - an input stream over the data protected by the time stamp.
	 * @param timeStampToken - the time stamp protecting the data. Must not be null.
	 *
	 * @return X509Certificate - the TimeStamp Authority certificate that is used for verifying this time-stamp.
	 *
	 * @throws IllegalArgumentException if <code>timeStampToken</code> or <code>data</code> are null.
	 * @throws TimeStampException if time stamp is invalid, does not cover the data, etc.
	 *		   See <code>TimeStampException</code> for details.
	 * 
	 */
	public X509Certificate verify(InputStream dataStream, TimeStampToken timeStampToken) throws TimeStampException, IllegalArgumentException {
		MessageImprint	messageImprint;
		MessageImprint	localMessageImprint;
		X509Certificate	timeStampCertificate;

		// validate paramaters
		try {
			if (timeStampToken == null) 
			  throw new IllegalArgumentException("'timeStampToken' cannot be null");
		}
    		catch(Exception e) { 
			throw e; 
    		}

		try {
			if (dataStream == null) 
			  throw new IllegalArgumentException("'data' cannot be null");
		}
    		catch(Exception e) {
			throw e;
    		}

		// Check message imprint
		messageImprint = timeStampToken.getTstInfo().getMessageImprint();

		try {
			localMessageImprint = new MessageImprint(messageImprint.getHashAlgorithm());
			// Reads the stream to compute the digest. The same rules apply as in the byte-array
			// form.
			localMessageImprint.calculateHashedMessage(dataStream);
		}
		catch (Exception e) {
			throw new TimeStampException("The time-stamp validation/verification failed", e);
		}

		try {
			if (!Arrays.equals(messageImprint.getHashedMessage(), localMessageImprint.getHashedMessage())) throw new TimeStampException("The time-stamp token does not correspond to the data provided (data may have been tampered)");
		}
		catch (Exception e) { 
			throw e;
		}

	  	timeStampCertificate = findTsaCertificate(timeStampToken);

		return timeStampCertificate;
	}


	/**
	 * finds the TimeStamp Authority certificate using the specified <code>TimeStampToken</code>.
	 * 
	 * @return X509Certificate - the TimeStamp Authority certificate that is used for verifying this time-stamp.
	 * @throws TimeStampException if the TimeStamp Authority certificate is not found or the wrong certificate is specified.
	 *
	 */
	X509Certificate findTsaCertificate(TimeStampToken timeStampToken) throws TimeStampException {
		X509Certificate timeStampCertificate;


		// Lookup order is the certificate carried in the token, then the certificate store, then
		// tsaCert. The first non-null result is used even if a later source would also match.
		timeStampCertificate = timeStampToken.getTsaCert();
		// A certificate taken from the token is not accepted on its own. It is still checked as
		// the signer and validated below.
		if (timeStampCertificate == null) {
			timeStampCertificate = searchCertificateStore(timeStampToken);
			if (timeStampCertificate == null) {
				// tsaCert is used only if it signed the token. Otherwise no candidate remains and
				// verification fails.
				if (timeStampToken.isSigner(tsaCert)) timeStampCertificate = tsaCert;
				else throw new TimeStampException("The time-stamp could not be verified: The proper TimeStamp Authority certificate was not provided, could not be found in the certificate verifier, and does not exists in the time-stamp token");
			}
		}
	 
		// make sure the time-stamp token was signed with the TimeStamp Authority certificate
		if (!timeStampToken.isSigner(timeStampCertificate)) throw new TimeStampException("The time-stamp could not be verified: The time-stamp token was not signed by the TimeStamp Authority certificate");
		try { timeStampToken.verifySignature(timeStampCertificate); }
		catch (SignatureException e) { throw new TimeStampException("The time-stamp could not be verified: The time-stamp token's signature is not valid", e); }

		// validate TSA certificate
		validateTsaCertificate(timeStampCertificate);

		// return TimeStamp Authority certificate
		return timeStampCertificate;
	}

  
	/**
	 * Validates the specified TimeStamp Authority certificate
	 * @param tsaCert - the TimeStamp Authority certificate to validate.
	 *
	 * @throws TimeStampException if problem with the TimeStamp Authority certificate or certificate is invalid.
	 *
	 */
	void validateTsaCertificate(X509Certificate tsaCert) throws TimeStampException {
		ExtendedKeyUsage extendedKeyUsage;
		ObjectID[] objectIDs;

		try {

			// make sure that TimeStamp Authority ceritificate contains an extended key-usage extension with only the 'timeStamping' key-purpose identifier
			try { 
				// A malformed extension is reported separately from an absent one.
				extendedKeyUsage = (ExtendedKeyUsage)tsaCert.getExtension(ExtendedKeyUsage.oid);
			}
			catch (X509ExtensionInitException e) {
				throw new TimeStampException("Must contain a valid extended key-usage extension", e);
			}

			// The extension is mandatory whatever the criticality setting.
			if (extendedKeyUsage == null) throw new TimeStampException("Must have an extended key-usage extension");
			else if (enforceExtendedKeyUsageCriticality && !extendedKeyUsage.isCritical()) throw new TimeStampException("Extended key-usage extension must be a critical extension");

			objectIDs = extendedKeyUsage.getKeyPurposeIDs();
			// Exactly one purpose is accepted. A certificate that also lists other purposes, or
			// lists 'timeStamping' twice, is rejected.
			if ((objectIDs != null) && (objectIDs.length == 1) && objectIDs[0].equals(ExtendedKeyUsage.timeStamping)) {
				// Chain validation runs only after the key-usage rules pass.
				certVerifier.validate(tsaCert);
			}
			else throw new TimeStampException("Extended key-usage extension must contain only one instance of the 'timeStamping' key-purpose identifier");
		}
		catch(TimeStampException e) { 
			// Key-usage failures are rewrapped under one message, with the specific reason kept as
			// the cause.
			throw new TimeStampException("Time-stamp verification failed: The TimeStamp Authority certificate is invalid", e);
		}
		catch(CertificationException e) {
			throw new TimeStampException("Time-stamp validation failed: The TimeStamp Authority certificate validation failed, so the time-stamp cannot be trusted", e);
		}
	}


	/**
	 * Search certificate store using the specified <code>TimeStampToken</code>.
	 * @param timeStampToken - a time-stamp token.
	 *
	 * @return X509Certificate - the certificate if a match is found or <code>null</code> otherwise.
	 *
	 */
	private X509Certificate searchCertificateStore(TimeStampToken timeStampToken) {
		// Returns null instead of throwing, so findTsaCertificate can fall back to tsaCert.
		CollectionCS certificateStore;
		X509Certificate[] certificates;
		BigInteger serialNumber;
		GeneralName tsa;
		CertificateSet certificateSet;
		X509Certificate certificate;

		certificateStore = certVerifier.getCertificateStore();
		serialNumber = timeStampToken.getTsaCertSerialNumber();
		tsa = timeStampToken.getTstInfo().getTsa();


		// the TSA field must be a directory name (general name type 4)
		if ((serialNumber != null) && (tsa != null) && (tsa.getType() == 4)) {
			// look for certificate using TSA field in time-stamp token

			// get certificates from TSA certificate set
			try {
				// Type 4 is directoryName in the GeneralName choice. The serial number is also
				// required because one name can match several certificates. A name that does not
				// cast to Name is ignored, and the trusted-certificate scan below runs instead.
				certificateSet = certificateStore.find((Name)tsa.getName());
				if (certificateSet != null) {
					certificates = certificateSet.getCertificates();

					for (int i = 0; i < certificates.length; i++) {
						certificate = certificates[i];
						// The first certificate under that name with the token's serial number is
						// returned. Null entries are skipped.
						if ((certificate != null) && serialNumber.equals(certificate.getSerialNumber())) return(certificate);
					}
				}
			}
			catch (ClassCastException e) {
			}	
		}
		
	
		// look for a trusted certificate that signed the time-stamp token
		certificates = certificateStore.getTrustedCertificates();

		// Fallback when the name lookup is skipped or finds nothing. The first trusted certificate
		// that verifies as the signer is returned.
		if (certificates != null) {
			for (int i = 0; i < certificates.length; i++) {
				certificate = certificates[i];
				if ((certificate != null) && timeStampToken.isSigner(certificate)) return certificate;
			}
		}

		return null;
	}


}
