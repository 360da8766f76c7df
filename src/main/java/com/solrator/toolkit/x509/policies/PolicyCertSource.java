/*
 * Loads an issuer's policy certificate from the user's INI cache, the user's LDAP directory, or
 * both, depending on sourceMode. In SOURCE_AUTO it tries the cache first and falls back to the
 * directory. In SOURCE_CACHE only the cache is used, and in SOURCE_DIRECTORY only the directory is
 * used. A certificate read from the directory is written back into the cache as PEM, so a later
 * lookup in SOURCE_AUTO can be served from the cache. lastSource records which source served the
 * most recent fetch. The static store methods write certificates into a given cache in the same
 * form the fetch path reads.
 */
package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.security.cert.CertificateException;

import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

final class PolicyCertSource {
	private static TraceLog traceLog	= TraceLogFactory.getInstance().getTraceLogInstance(
		"com.solrator.toolkit.x509.policies.k",
		"PolicyCertSource"
		);
	/**
	 * These values serve both as the sourceMode setting and as lastSource; a lastSource of
	 * SOURCE_AUTO means the last fetch returned nothing.
	 */
	static final int SOURCE_AUTO	= 0;
	static final int SOURCE_CACHE	= 1;
	static final int SOURCE_DIRECTORY	= 2;
	private static final String ASN_PREFIX	= "{ASN}";
	private static final String POLICY_CERT_KEY	= "PolicyCert";
	private static final String CACHE_SECTION	= "Certificate Definition Policy Certificates";

	private int lastSource	= SOURCE_AUTO;
	private int sourceMode	= SOURCE_AUTO;
	private IniFile cache;
	private LdapDirectory directory;

	/**
	 * A null user leaves directory null, so only the cache can succeed; the cache always falls
	 * back to an empty IniFile, so fetches never dereference a null cache.
	 */
	PolicyCertSource(User user) {
		if(user != null) {
			cache	= user.getPolicyCertificate();
			directory	= user.getDirectory();
		}

		if(cache == null)
			cache	= new IniFile();
	}

	void setSourceMode(int mode) {
		sourceMode	= mode;
	}

	int getLastSource() {
		return lastSource;
	}

	IniFile getCache() {
		return cache;
	}

	AttributeCertificateBase getPolicyCertificate(Name issuer) throws CertificateException {
		// The section name is the issuer's comparable string in lower case, the same form
		// storePolicyCertificate builds from a subject, so lookups ignore case.
		String issuerString	= issuer.getComparableString().toLowerCase();
		return fetchPolicyCertificate(issuer, issuerString, POLICY_CERT_KEY);
	}

	/**
	 * Entries stored by key all share one fixed section and are told apart only by the caller's
	 * key.
	 */
	AttributeCertificateBase getPolicyCertificateByKey(Name issuer, String key) throws CertificateException {
		return fetchPolicyCertificate(issuer, CACHE_SECTION, key);
	}

	static void storePolicyCertificate(AttributeCertificateBase cert, IniFile cache) {
		storePolicyCertificateEntry(
			cert,
			cert.getSubject().getComparableString().toLowerCase(),
			POLICY_CERT_KEY,
			cache
			);
	}

	static void storePolicyCertificateByKey(AttributeCertificateBase cert, String key, IniFile cache) {
		storePolicyCertificateEntry(
			cert,
			CACHE_SECTION,
			key,
			cache
			);
	}

	private AttributeCertificateBase fetchPolicyCertificate(Name issuer, String section, String key)	throws CertificateException {
		// Reset first, so a call that ends in an exception leaves SOURCE_AUTO.
		lastSource	= SOURCE_AUTO;

		// Fetch the policy certificate from the Cache
		// THE USER CAN CHOOSE TO IGNORE THE CACHE AND GO TO THE DIRECTORY
		if(sourceMode != SOURCE_DIRECTORY)
			try {
				String base64Cert	= cache.getString(section, key);
				// An empty value counts as not found and is reported through the catch below.
				if(base64Cert.length() == 0)
					throw new CertificateException("The policy certificate could not be found in the cache");

				byte[] certBytes	= null;
				AttributeCertificateBase cert	= null;
				try {
					certBytes	= Util.Base64Decode(Util.toASCIIBytes(base64Cert));

					// Try to decode in the 'entrustPolicyCertificate' format
					try {
						// The cache may hold either format: the Entrust form is tried first, then
						// the attribute certificate form.
						cert	= new EntrustPolicyCertificate(certBytes);

					// Otherwise try the 'attributeCertificate' format
					} catch(Exception e) {
						try {
							cert	= new AttributeCertificate2(certBytes);

						// Don't know what format this is...
						} catch(Exception ee) {
							throw new CertificateException(
								"Unknown policy certificate format, " +
								"expecting 'entrustPolicyCertificate' or 'attributeCertificate' format"
								);
						}
					}

				} catch(Exception e) {
					// This also rewraps the unknown-format exception thrown above, so that message
					// gains this prefix as well.
					throw new CertificateException(
					"The Cache entry '" + key + "' in section '" + section + "' is incorrectly formatted: " +
					e.getMessage()
					);
				}

				lastSource	= SOURCE_CACHE;
				traceLog.trace("SUCCESS - on read policy certificate '" + issuer + "' from the Cache");
				return cert;

			} catch(Exception e) {
				traceLog.trace("FAILED - on read policy certificate '" + issuer + "' from the Cache");
				// In any mode other than SOURCE_CACHE, a cache failure is only traced and control
				// falls through to the directory.
				if(sourceMode == SOURCE_CACHE)
					throw new CertificateException(
						"Unable to extract the user's '" + issuer +
						"' policy certificate from the Cache: " + e.getMessage()
						);
			}

		// Fetch the policy certificate from the Directory
		try {
			// This is thrown inside the try, so the outer catch reports it as a directory failure.
			if(directory == null)
				throw new CertificateException("The user does not have a connection to a Directory");

			// The Directory holds the policy certificate in the 'entrustPolicyCertificate' attribute
			byte[][] certBytes	= null;
			final String ATTR_NAME	= "entrustPolicyCertificate";
			try {
				// Each directory exception is rethrown as its own type with added context, then
				// wrapped again by the outer catch.
				certBytes	= directory.getAttr(issuer.getRFC2253String(), ATTR_NAME);
			} catch(RFC2253NameParserException rfc2253e) {
				throw new RFC2253NameParserException(
					"Failed to convert the policy certificate DN to RFC2253 string format: " +
					rfc2253e.getMessage()
					);
			} catch(NoInitialContextException noInitCxtE) {
				throw new NoInitialContextException(
					"Unable to connect to the Directory: " +
					noInitCxtE.getMessage()
					);
			} catch(NamingException namingE) {
				throw new NamingException(
					"Failed to access the Directory: " +
					namingE.getMessage()
					);
			}

			if(certBytes == null || certBytes.length == 0)
				throw new CertificateException("The policy certificate could not be found in the Directory");

			EntrustPolicyCertificate cert	= null;
			// Only the first value of the attribute is used; any others are ignored.
			byte[] certData	= certBytes[0];
			try {
				// A value prefixed with {ASN} holds the certificate as a hex string
				String certString	= Util.toASCIIString(certBytes[0]);
				// The text after the five-character prefix is parsed as hex into the DER bytes;
				// other values are taken as raw bytes.
				if(certString.startsWith(ASN_PREFIX)) {
					ByteArray binCert	= new ByteArray();
					binCert.fromHexString(certString.substring(ASN_PREFIX.length()));
					certData		= binCert.getArray();
				}

				try {
					// Unlike the cache, the directory accepts only the Entrust policy certificate
					// format.
					cert	= new EntrustPolicyCertificate(certData);
				} catch(Exception certE) {
					throw new CertificateException(
						"Unknown policy certificate format, " +
						"expecting 'entrustPolicyCertificate' format"
						);
				}

				// The cache is written only after parsing succeeds, so a malformed directory value
				// never replaces a cache entry.
				certString	= Util.toASCIIString(Util.Base64Encode(certData));
				certString	= new PEMString(certString).getPemString();

				cache.putString(section, key, certString);

			} catch(Exception e) {
				// Cache write failures land here as well and are reported as a formatting error.
				throw new CertificateException(
					"The Directory attribute '" + ATTR_NAME + "' is incorrectly formatted: " +
					e.getMessage()
					);
			}

			lastSource	= SOURCE_DIRECTORY;
			traceLog.trace("SUCCESS - on read policy certificate '" + issuer + "' from the Directory");
			return cert;

		} catch(Exception e) {
			traceLog.trace("FAILED - on read policy certificate '" + issuer + "' from the Directory");
			throw new CertificateException(
				"Unable to extract the user's '" + issuer +
				"' policy certificate from the Directory: " + e.getMessage()
				);
		}
	}

	/**
	 * DER bytes are Base64 encoded and PEM wrapped, which matches what the directory path writes.
	 */
	private static void storePolicyCertificateEntry(
		AttributeCertificateBase cert,
		String section, String key,
		IniFile cache
	) {
		String derBase64	= Util.toASCIIString(Util.Base64Encode(cert.encodedBytes()));
		cache.putString(section, key, new PEMString(derBase64).getPemString());
	}
}
