package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;

import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.HashMap;

/**
 * The <Code>RevocationTrustCache</Code> is a class that is a RevocationChecker and implements a cache duration and certificate chain
 * validation against a cache, a specific certificate can be re-validated at the end of a certain time interval
 */
public class RevocationTrustCache implements RevocationChecker {

	private int trustInterval = 0;
	HashMap trustedCerts = new HashMap(); // <X509Certificate cert, Date time when it was cached >
	/**
	 * Upper limit for the interval in seconds: 24 * 60 * 60.
	 */
	public static final int TWENTYFOURHOURS = 86400;
	/**
	 * Constructor for the class. The length of time that a cache item is valid is given in the parameter.
	 *
	 * @param trustInterval - the length of time in seconds that a certificate will stay in the trust cache
	 */
	public RevocationTrustCache(int trustInterval) {
		// Clamped to the range 0 to 86400 seconds; setTrustInterval applies the same rule.
		this.trustInterval = trustInterval;
		if (trustInterval < 0) // If trustInterval is negative, it is set to 0
			this.trustInterval = 0;
		if (trustInterval > TWENTYFOURHOURS) // If trustInterval is more than 24 hours, it is capped at 24 hours
			this.trustInterval = TWENTYFOURHOURS;
	}

	/**
	 * Method to check revocation of a certificate chain. The checks are basically a lookup in the trust cache
	 * and the status returned depends on whether each certificate in the chain is in the cache and unexpired
	 *
	 * @param certificateChain the complete set of certificates that make up the chain of trust
	 */
	@Override
	public void check(X509Certificate [] certificateChain) throws CertificationException {
		if (certificateChain == null)
			return;
		for (int i = 0; i < certificateChain.length; i++)
			check(certificateChain[i], certificateChain); // the method will throw appropriate exceptions to invoker if there is a problem
	}
	
	/**
	 * Method to perform the lookup in the trust cache for a single certificate in a chain of trust.
	 * The check simply checks whether the certificate is in the trust cache and within the timeframe when it was entered.
	 * The certificate is considered invalid if it has expired from the cache
	 *
	 * @param cert - one of the certificates in the chain to verify
	 * @param certificateChain - the entire chain with no relevance as it is ignored in the method logic
	 */
	@Override
	public void check(X509Certificate cert, X509Certificate [] certificateChain) throws CertificationException {
		Date retrieved = null;
		try {
		// Lookup uses the certificate's equals and hashCode; the chain argument is never used.
		retrieved = (Date) trustedCerts.get(cert);
		if (retrieved != null) { // retrieved is NULL if the certificate is not in the cache
			// An entry expires once its age reaches the interval, e.g. with 60 s an entry cached
			// 60000 ms ago is expired. An interval of 0 makes every entry expired.
			if ((System.currentTimeMillis() - retrieved.getTime()) >= (trustInterval * 1000)) {
				// Failures are plain CertificationException, never RevocationException, so
				// RevocationManager moves on to the next checker.
				throw new CertificationException("The Certificate was found in the TrustCache, but it has expired");
			}
			return;
		}
		// Here, the certificate was not found inside the cache
		throw new CertificationException("The Certificate was not found in the TrustCache");
		}
		catch (CertificationException cp) {
			throw cp;
		}
	
	}

	/**
	 * Adds a certificate to the cache with the current time as the time it was entered
	 * @param cert the certificate to add to the trust cache
	 */
	public void addCertificate(X509Certificate cert) {
		// Re-adding a certificate replaces its timestamp with the current time.
		if (cert != null)
			trustedCerts.put(cert, new Date());
	}

	/**
	 * This method can be used to change the trustInterval for this cache
	 *
	 * @param trustInterval - the length of time in seconds that a certificate will stay in the trust cache
	 */
	public void setTrustInterval(int trustInterval) {
		this.trustInterval = trustInterval;
		// Same clamping as the constructor; callers should read back getTrustInterval for the
		// effective value.
		if (trustInterval < 0)
			this.trustInterval = 0;
		if (trustInterval > TWENTYFOURHOURS)
			this.trustInterval = TWENTYFOURHOURS;
	}

	/**
	 * Gets the current value of the trust interval
	 *
	 * @return the length of time, in seconds, that a certificate stays in the cache
	 */
	public int getTrustInterval() {
		return trustInterval;
	}

	/**
	 * Performs revocation checking with additional information supplied to the caller
	 *
	 * @param cert an <CODE>X509Certificate</CODE> object to perform the check against
	 * @param certificateChain an array of <CODE>X509Certificate</CODE> objects representing
	 * the entire certificate chain before and after the certificate being validated (cert)
	 * @param index the position in the certificate chain of the specific certificate to be checked
	 * @exception CertificationException if any of the checks fail
	 */
	@Override
	public void check(X509Certificate cert, X509Certificate [] certificateChain, int index) throws CertificationException {
		check(cert, certificateChain);
	}

	/**
	 * Performs revocation checking against the cache where there is no certificate chain available.
	 * This is a call to the check method with no chain
	 *
	 * @param cert an <CODE>X509Certificate</CODE> object to perform the check against
	 * @exception CertificationException if any of the checks fail
	 */
	@Override
	public void check(X509Certificate cert) throws CertificationException {
		// The chain-taking overloads end in check(cert, chain), so a null chain is fine here.
		check(cert, null, 0);
	}

	/**
	 * Resets the trust cache by clearing it of any entries
	 *
	 */
	public void clearCache() {
		trustedCerts.clear();
	}

}
