package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.util.ArrayList;

/**
 * <CODE>RevocationManager</CODE>
 * is a RevocationChecker that is used to
 * configure and execute revocation checking of a certificate.
 */
public class RevocationManager implements RevocationChecker {
	/**
	 * Order matters: check() tries checkers front to back and stops at the first success, so the
	 * trust cache is kept at index 0.
	 */
	private ArrayList<RevocationChecker> checkers;
	private RevocationTrustCache trustCache = null;
	private ValidationInfo validationInfo;
	private ArrayList extraCheckers = new ArrayList();
	/**
	 * Sets the use of the Trust Cache and specifies the lifetime of the items in seconds.<BR>
	 * A value of zero or less disables the Trust Cache.
	 */
	public void setTrustCache(int trustInterval) {
		// Zero or negative disables the cache; removing a null trustCache from the list is a
		// no-op.
		if (trustInterval <= 0) {
			checkers.remove(trustCache);
			trustCache = null;
		} else {
			if (trustCache != null) {
				// Changing the interval empties the cache, so entries stored under the old
				// interval never survive a change.
				trustCache.setTrustInterval(trustInterval);
				trustCache.clearCache();
			}
			else {
				trustCache = new RevocationTrustCache(trustInterval);
				// Inserted first so cached certificates are answered before any slower checker is
				// asked.
				checkers.add(0, trustCache);
			}
			// Also, assign trustInterval to the CollectionRS CRL Cache
			for (RevocationChecker checker : checkers) {
				if (checker instanceof CollectionRS) {
					((CollectionRS) checker).getMemoryCRLCache().setCacheEntryLifetime(trustCache.getTrustInterval() * 1000);
					// Only the first CollectionRS in the list is adjusted; CollectionRS checkers
					// added later are handled in addRevocationChecker.
					break;
				}
			}
		}
	}

	/**
	 * RevocationManager constructor.  This class is used to configure the checks
	 * that will be done to validate the revocation status of a certificate.
	 * @param validationInfo the ValidationInfo object containing
	 * configuration information to use during certificate validation
	 */
	public RevocationManager(ValidationInfo validationInfo) {
		this.validationInfo = validationInfo;
		checkers = new ArrayList<RevocationChecker>();
	}

	/**
	 * Adds a RevocationChecker to the end of the list of RevocationCheckers<BR>
	 * If the new RevocationChecker is a CollectionRS and the Trust Cache is in use,
	 * the lifetime of the new CollectionRS' CRLs in the Memory Cache is changed to the value of the trustInterval
	 * @param checker object implementing the <CODE>RevocationChecker</CODE>
	 * interface to add to the list of RevocationCheckers
	 */
	public void addRevocationChecker(RevocationChecker checker) {
		if (checker != null) {
			// Keeps a newly added CollectionRS's CRL lifetime matching the trust interval, as
			// setTrustCache does for one already in the list.
			if (trustCache != null && checker instanceof CollectionRS) {
				((CollectionRS) checker).getMemoryCRLCache().setCacheEntryLifetime(trustCache.getTrustInterval() * 1000);
			}
			// A null checker is silently ignored.
			checkers.add(checker);
		}
	}

	/**
	 * Removes a RevocationChecker from the list
	 * @param checker object implementing the <CODE>RevocationChecker</CODE>
	 * interface to remove from the list of RevocationCheckers
	 */
	public void removeRevocationChecker(RevocationChecker checker) {
		if (checker != null) {
			checkers.remove(checker);
		}
	}

	/**
	 * Returns the Revocation Checker at the index
	 * @param index - the index in the RevocationManager's List of RevocationChecker objects
	 */
	public RevocationChecker getRevocationChecker(int index) {
		// An out-of-range index returns null rather than throwing.
		if (index < 0 || index >= checkers.size()) {
			LOG.trace("RevocationManager: getRevocationChecker() - supplied index value " + index + " is out of range! There are current " + checkers.size() + " revocation checkers configured",
				TraceLevel.FINEST);
			return null;
		}
		else
			return checkers.get(index);
	}

	/**
	 * Checks to see if a provided chain of <CODE>X509Certificate</CODE> objects is valid
	 * according to the configured RevocationCheckers<BR>
	 * No Check will be performed for certificates found in the TrustStore
	 * @param certificateChain an array of <CODE>X509Certificate</CODE> objects
	 * which represents a certificate chain to validate up to a trusted self-signed certificate
	 * @exception CertificationException if any of the checks fail
	 */
	@Override
	public void check(X509Certificate [] certificateChain) throws CertificationException {
		// A null chain is treated as nothing to check, while an empty checker list below is an
		// error.
		if (certificateChain == null)
			return;
		else {
			if (checkers == null || checkers.size() == 0)
				throw new CertificationException("Revocation Checking cannot be done because no revocation information has been configured");
			else {
				// Walks from the end of the array down to index 0, and each certificate's index is
				// passed along as its level.
				for (int i = certificateChain.length - 1; i >= 0; i--){
					// Without a ValidationInfo, trust cannot be determined, so every certificate
					// is checked.
					if (validationInfo != null)
						if (validationInfo.getCertificateStore().isTrustedCertificate(certificateChain[i]))
							// Certificate is TRUSTED. Continue and do not perform any Checking
							continue;
						else
							// Certificate is not Trusted. Proceed with Checking.
							check(certificateChain[i], certificateChain, i);
					else
						// Could not determine if the certificate is TRUSTED or not. Proceed with Checking
						check(certificateChain[i], certificateChain, i);
				}
			}
		}
	}

	/**
	 * Performs the revocation check of a certificate with a single RevocationChecker
	 * @param cert - the certificate that is checked for being revoked
	 * @param certificateChain - the certificate chain of the certificate
	 * @param checker - the RevocationChecker that is used to do the check
	 * @param level - the position in the certificate chain of the certificate
	 * @return true if the revocation check is done successfully
	 * @exception CertificationException if the check fails
	 */
	private boolean checkSingleRevocation(X509Certificate cert, X509Certificate [] certificateChain, RevocationChecker checker, int level) throws CertificationException {
		try {
			// Returns true only when the checker throws nothing; both exception types are logged
			// and rethrown unchanged.
			checker.check(cert, certificateChain, level);
			return true;
		}
		catch (RevocationException re) {
			// RevocationException is caught before CertificationException, so revocation is traced
			// at BASIC and other failures at FINE.
			LOG.trace("RevocationManager: checkSingleRevocation() - The certificate is revoked!", TraceLevel.BASIC);
			throw re;
		}
		catch (CertificationException ce) {
			LOG.trace("RevocationManager: checkSingleRevocation() - CertificationException caught with message: " + ce.getMessage(), TraceLevel.FINE);
			throw ce;
		}		
	}
	
	/**
	 * Checks to see if a provided <CODE>X509Certificate</CODE> object is valid
	 * according to the configured RevocationCheckers<BR>
	 * Besides, if the Trust Cache is used, the certificate is added to the Trust Cache if one of the RevocationCheckers other than the Trust Cache returns successfully.
	 * @param cert an <CODE>X509Certificate</CODE> object to perform the check against
	 * @param certificateChain an array of <CODE>X509Certificate</CODE> objects representing
	 * the certificate chain to use during additional checks for revocation
	 * @param level the position in the certificate chain of the certificate to be checked
	 * @exception CertificationException if any of the checks fail
	 */
	@Override
	public void check (X509Certificate cert, X509Certificate [] certificateChain, int level) throws CertificationException {
		// Stays false until a checker passes; a checker that fails without RevocationException
		// lets the next one be tried.
		boolean success = false;
		RevocationChecker currentCA;
		CertificationException lastCE = null;

		try {
			for (int i = 0; i < checkers.size(); i++) {
				LOG.trace("RevocationManager: check() - Checking Revocation of certificate with DN " + cert.getSubjectDN() + " using " + checkers.get(i).getClass().getName(), TraceLevel.FINEST);
				currentCA = checkers.get(i);
				try {
					success = checkSingleRevocation(cert, certificateChain, currentCA, level);
				}
				catch (CertificationException ce) {
					// Revocation is final, whichever checker reports it, and stops the loop at
					// once.
					if (ce instanceof RevocationException) {
						// Fatal exception generated, the certificate is known to be revoked, stop checking.
						// RevocationException are re thrown no matter which checker is used
						throw ce;
					}
					else {
						// CertificationException here means that the revocation checker was unable to do the check
						lastCE = ce;
					}
				}
				// If the check is successful (revocation status is not revoked), no need to call next RevocationChecker object in the list.
				if (success == true) {
					LOG.trace("RevocationManager: check() - Successful Revocation check performed!", TraceLevel.BASIC);
					// Only a success from a checker other than the trust cache is cached, so a
					// cache hit does not renew its own timestamp.
					if (trustCache != null && currentCA != trustCache)
						trustCache.addCertificate(cert);
					break;
				}
				else
					LOG.trace("RevocationManager: check() - The revocation status for the specified certificate could not be found by object " + checkers.get(i).getClass().getName(), TraceLevel.FINE);
			}

			// If no checker succeeded and none threw, the method returns quietly; an empty list
			// is reported as missing revocation configuration.
			if (checkers.size() == 0)
				throw new CertificationException("Revocation Checking cannot be done because no revocation information has been configured");
			if (!success && lastCE != null)
				// Throw the last known exception if revocation checking was not successful from any RevocationChecker
				throw lastCE;
		}
		catch (RevocationException re) {
			LOG.trace("RevocationManager: check() - Revocation Exception caught with the following message: " + re.getMessage(), TraceLevel.BASIC);
			throw re;
		}
	}


	/**
	 * Checks to see if a certificate and its chain is valid according to the configured RevocationCheckers.
	 * @param cert the <CODE>X509Certificiate</CODE> object to be validated
	 * @param cas an array containing the chain of Certificate Authority certificates to
	 * verify the client certificate
	 * @exception CertificationException if any of the checks fail.
	 */
	@Override
	public void check(X509Certificate cert, X509Certificate [] cas)
		throws CertificationException {
		// Get the CA in the list and call the important check method.
		if (cas == null) {
			// No chain available, check the certificate on its own
			check(cert);
			return;
		}
		// Uses equals(), so the first matching position in cas becomes the level.
		for (int i = 0; i < cas.length; i++)
			// Find if the cert is present in the list or not.
			if (cert.equals(cas[i])) {
				check(cert, cas, i);
				return;
			}

		// If the certificate is not found in the chain, it is checked at position 0
		check(cert, cas, 0);
	}

	/**
	 *
	 * @param cert the <CODE>X509Certificiate</CODE> object to be validated
	 * @exception CertificationException if the checks fail.
	 */
	@Override
	public void check(X509Certificate cert) throws CertificationException {
		// Delegates with a null chain and level 0; checkers must tolerate a null chain.
		check(cert, null, 0);
	}

	ArrayList getExtraCheckers() {
		return extraCheckers;
	}
}
