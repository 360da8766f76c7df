package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistributionPoints;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Checks certificates against CRLs. The CRLs are looked for at the distribution points of the
 * certificate (or, without a CRL Distribution Points extension, at the directory entry of its
 * issuer), in the memory cache first, then in an archive cache if one is set, then in the
 * directory and at HTTP URLs. A CRL is used only if its issuer's key verifies it, its extensions
 * are valid and it is not past its next update; CRLs fetched are kept in the memory cache.
 */
public class CollectionRS implements RevocationChecker {

	private ValidationInfo validationInfo;
	private CachedCRLRS memoryCache;
	private ArchiveCRLCache archiveCache;
	private DirectoryCRLRS directoryStore;
	private HttpCRLRS httpStore;

	/**
	 * When set, a certificate for which no usable CRL is found fails the check; otherwise it
	 * passes.
	 */
	private boolean crlRequired = true;

	public CollectionRS(ValidationInfo validationInfo) {
		if (validationInfo == null)
			throw new IllegalArgumentException("'validationInfo' cannot be null");
		this.validationInfo = validationInfo;
		this.memoryCache = new CachedCRLRS(validationInfo);
		this.directoryStore = new DirectoryCRLRS(validationInfo);
		this.httpStore = new HttpCRLRS(validationInfo);
	}

	/**
	 * Sets whether a certificate without a usable CRL fails the check.
	 */
	public void requireCRL(boolean required) {
		this.crlRequired = required;
	}

	public CachedCRLRS getMemoryCRLCache() {
		return memoryCache;
	}

	/**
	 * Sets an archive searched after the memory cache; it receives the CRLs already in the memory
	 * cache and every CRL fetched later, so that writing it saves them for offline use. Null
	 * removes it.
	 */
	public void setArchiveCRLCache(ArchiveCRLCache archiveCache) {
		this.archiveCache = archiveCache;
		if (archiveCache != null)
			memoryCache.exportTo(archiveCache);
	}

	@Override
	public void check(X509Certificate[] chain) throws CertificationException {
		if (chain == null)
			return;
		// Each certificate is checked against the whole chain, so its issuer may sit at any index.
		for (int i = chain.length - 1; i >= 0; i--)
			check(chain[i], chain, i);
	}

	@Override
	public void check(X509Certificate cert, X509Certificate[] chain) throws CertificationException {
		check(cert, chain, 0);
	}

	@Override
	public void check(X509Certificate cert) throws CertificationException {
		check(cert, null, 0);
	}

	/**
	 * Checks one certificate; a self-signed certificate (a trust anchor) is not checked. The index
	 * is not needed, because the issuer is found in the chain by name and key.
	 */
	@Override
	public void check(X509Certificate cert, X509Certificate[] chain, int index) throws CertificationException {
		if (cert == null)
			throw new CertificationException("No certificate was supplied for revocation checking.");
		if (cert.isSelfSigned())
			return;

		X509Certificate issuer = findIssuer(cert, chain, validationInfo);
		// A missing issuer fails the check only when a CRL is required; otherwise the certificate
		// passes unchecked.
		if (issuer == null) {
			if (crlRequired)
				throw new CertificationException("The issuer of the certificate '" + cert.getSubjectDN()
					+ "' was not found, so its CRL cannot be verified");
			return;
		}

		GeneralNames names = getDistributionPointNames(cert);
		// CA certificates are looked up as ARLs and all others as CRLs. getForceV1CertAsCA decides
		// whether a v1 certificate counts as a CA.
		CRLType type = X509Certificate.isCertIssuingCaCert(cert, validationInfo.getForceV1CertAsCA()) ? CRLType.ARL : CRLType.CRL;
		// The order matters: the memory cache comes first, so a cached usable CRL ends the search
		// before any directory or HTTP fetch.
		RevocationStore[] stores = (archiveCache == null)
			? new RevocationStore[] { memoryCache, directoryStore, httpStore }
			: new RevocationStore[] { memoryCache, archiveCache, directoryStore, httpStore };

		CertificationException failure = null;
		for (int i = 0; i < stores.length; i++) {
			List found = new ArrayList();
			GeneralName distributionPoint;
			try {
				distributionPoint = stores[i].getCrlsByType(found, type, names);
			} catch (CertificationException e) {
				// A store error does not stop the search. It is kept only as the cause if no store
				// yields a usable CRL.
				failure = e;
				continue;
			}
			if (distributionPoint == null)
				continue;

			List usable = new ArrayList();
			for (int j = 0; j < found.size(); j++) {
				InternalCRL crl = (InternalCRL) found.get(j);
				try {
					verifyCRL(crl, issuer);
					usable.add(crl);
				} catch (CertificationException e) {
					stores[i].trace("CRL (" + crl.describe() + ") not used: " + e.getMessage());
					failure = e;
				}
			}
			// If every CRL from this store fails verification, the next store is tried.
			if (usable.isEmpty())
				continue;

			// Only verified CRLs are cached, and never back into the store they came from. Caching
			// comes before checkRevocation, so the CRLs stay cached even if that call throws.
			for (int j = 0; j < usable.size(); j++) {
				InternalCRL crl = (InternalCRL) usable.get(j);
				if (stores[i] != memoryCache)
					memoryCache.addCRL(distributionPoint, crl);
				if (archiveCache != null && stores[i] != archiveCache)
					archiveCache.addArchivedCRL(distributionPoint, crl);
			}
			// Every usable CRL from this store is consulted, not just the first.
			for (int j = 0; j < usable.size(); j++)
				((InternalCRL) usable.get(j)).checkRevocation(cert);
			LOG.trace("CollectionRS: the certificate '" + cert.getSubjectDN() + "' is not revoked according to "
				+ stores[i].getName(), TraceLevel.FINE);
			// The first store with a usable CRL decides, and later stores are not asked.
			return;
		}

		if (crlRequired) {
			String message = "No valid CRL was found for the certificate '" + cert.getSubjectDN() + "'";
			throw (failure == null) ? new CertificationException(message) : new CertificationException(message, failure);
		}
	}

	/**
	 * Checks that the CRL was issued and signed by the issuer, that its extensions are valid and
	 * that its next update has not passed.
	 */
	private void verifyCRL(InternalCRL crl, X509Certificate issuer) throws CertificationException {
		if (!crl.getIssuerDN().equals(issuer.getSubjectDN()))
			throw new CertificationException("The CRL was issued by '" + crl.getIssuerDN() + "', not by '"
				+ issuer.getSubjectDN() + "'");
		boolean[] keyUsage = issuer.getKeyUsage();
		// Bit 6 of KeyUsage is cRLSign. A missing extension sets no limit, but an array shorter
		// than 7 bits counts as the bit being unset.
		if (keyUsage != null && (keyUsage.length < 7 || !keyUsage[6]))
			throw new CertificationException("The key of '" + issuer.getSubjectDN() + "' may not sign CRLs");
		try {
			crl.verify(issuer.getPublicKey());
		} catch (Exception e) {
			throw new CertificationException("The signature of the CRL does not verify with the key of '"
				+ issuer.getSubjectDN() + "'", e);
		}
		Date nextUpdate = crl.getNextUpdate();
		// A CRL without nextUpdate is accepted whatever its age, and no clock skew is tolerated
		// here.
		if (nextUpdate != null && nextUpdate.before(new Date()))
			throw new CertificationException("The CRL is out of date since " + nextUpdate);
		if (validationInfo.getExtensionTester() != null) {
			try {
				validationInfo.getExtensionTester().validate(crl, issuer);
			} catch (ExtensionException e) {
				throw new CertificationException("The CRL has invalid extensions: " + e.getMessage(), e);
			}
		}
		// The issuer is attached only after all checks have passed.
		crl.setIssuerCertificate(issuer);
	}

	/**
	 * Returns the full names of the certificate's CRL distribution points, or the directory name
	 * of its issuer if it has none.
	 */
	static GeneralNames getDistributionPointNames(X509Certificate cert) {
		GeneralNames names = new GeneralNames();
		try {
			CRLDistributionPoints cdp = (CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
			if (cdp != null) {
				for (Enumeration e = cdp.getDistributionPoints(); e.hasMoreElements();) {
					Object name = ((DistributionPoint) e.nextElement()).getDistributionPointName();
					// Only distribution point names given as GeneralNames are collected; other
					// forms are skipped.
					if (name instanceof GeneralNames)
						for (Enumeration n = ((GeneralNames) name).getNames(); n.hasMoreElements();)
							names.addName((GeneralName) n.nextElement());
				}
			}
		} catch (X509ExtensionInitException e) {
			// An unparsable extension is treated like an absent one, so the issuer DN is used
			// instead.
			LOG.trace("CollectionRS: the CRLDistributionPoints extension cannot be parsed: " + e.getMessage(), TraceLevel.FINE);
		}
		if (!names.getNames().hasMoreElements())
			names.addName(new GeneralName(GeneralName.directoryName, cert.getIssuerDN()));
		return names;
	}

	/**
	 * Finds the certificate whose key signed cert: in the chain, else among the trusted
	 * certificates and the certificates the verifier's store finds by the issuer name.
	 */
	static X509Certificate findIssuer(X509Certificate cert, X509Certificate[] chain, ValidationInfo validationInfo) {
		List candidates = new ArrayList();
		if (chain != null)
			for (int i = 0; i < chain.length; i++)
				candidates.add(chain[i]);
		CollectionCS store = (validationInfo == null) ? null : validationInfo.getCertificateStore();
		if (store != null) {
			X509Certificate[] trusted = store.getTrustedCertificates();
			for (int i = 0; i < trusted.length; i++)
				candidates.add(trusted[i]);
			com.solrator.toolkit.CertificateSet found = store.find(cert.getIssuerDN());
			if (found != null) {
				X509Certificate[] certs = found.getCertificates();
				for (int i = 0; i < certs.length; i++)
					candidates.add(certs[i]);
			}
		}
		// Candidates are tried in order: chain, then trusted certificates, then store results.
		// Duplicates only cost an extra verify.
		for (int i = 0; i < candidates.size(); i++) {
			X509Certificate candidate = (X509Certificate) candidates.get(i);
			// The certificate itself is excluded, so a self-issued certificate is never taken as
			// its own issuer.
			if (candidate == null || candidate.equals(cert) || !X509Certificate.isIssuer(candidate, cert))
				continue;
			try {
				// A name match alone is not enough: certificates sharing the issuer name but
				// holding another key are skipped until one verifies cert.
				cert.verify(candidate.getPublicKey());
				return candidate;
			} catch (Exception e) {
				// not signed with this key; try the next one
			}
		}
		return null;
	}
}
