package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.revocation.ocsp.net.OCSPProtocolHandler;
import com.solrator.toolkit.x509.revocation.ocsp.net.OCSPProtocolHandlerFactory;

import iaik.asn1.DerCoder;
import iaik.asn1.ENUMERATED;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertificateResponse;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.extensions.AcceptableResponses;
import iaik.x509.ocsp.extensions.Nonce;

import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Checks certificates with an OCSP responder (RFC 6960) as one OCSPConfiguration describes it:
 * the responder location (or the OCSP location of the certificate's Authority Information Access
 * extension), the CertID hash, the nonce, request signing with the given key and certificates,
 * timeouts and retries, and the certificates trusted to sign responses.
 * <p>
 * A response is accepted if it is signed by a configured responder certificate, by the issuer of
 * the checked certificate, or by a responder certificate that issuer issued for OCSP signing.
 */
public class OCSPRevocationChecker implements RevocationChecker {

	/** The id-ad-ocsp access method of the Authority Information Access extension. */
	static final ObjectID id_ad_ocsp = new ObjectID("1.3.6.1.5.5.7.48.1", "ocsp");

	/** Clock differences up to this many milliseconds are tolerated in the response times. */
	private static final long CLOCK_SKEW = 5 * 60 * 1000L;

	private final OCSPConfiguration configuration;
	private final KeyAndCertContainer signingParams;
	private final ValidationInfo validationInfo;

	/**
	 * A null configuration is accepted here and fails at check time. signingParams may be null
	 * unless requests are signed.
	 */
	public OCSPRevocationChecker(OCSPConfiguration configuration, KeyAndCertContainer signingParams,
		ValidationInfo validationInfo) {
		this.configuration = configuration;
		this.signingParams = signingParams;
		this.validationInfo = validationInfo;
	}

	public OCSPConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public void check(X509Certificate[] chain) throws CertificationException {
		if (chain == null)
			return;
		for (int i = chain.length - 1; i >= 0; i--)
			check(chain[i], chain);
	}

	@Override
	public void check(X509Certificate cert, X509Certificate[] chain, int index) throws CertificationException {
		// The index is not needed, because the issuer is found by name and key.
		check(cert, chain);
	}

	@Override
	public void check(X509Certificate cert) throws CertificationException {
		check(cert, null);
	}

	/**
	 * Asks the responder for the status of cert; returns if it is good, throws
	 * RevocationException if it is revoked and CertificationException if no trustworthy answer is
	 * had. A self-signed certificate (a trust anchor) is not checked.
	 */
	@Override
	public void check(X509Certificate cert, X509Certificate[] chain) throws CertificationException {
		if (cert == null)
			throw new CertificationException("No certificate was supplied for revocation checking.");
		if (configuration == null)
			throw new CertificationException("No OCSP configuration was supplied.");
		// The configuration is checked before the self-signed test, so a null configuration fails
		// even for a trust anchor.
		if (cert.isSelfSigned())
			return;

		X509Certificate issuer = CollectionRS.findIssuer(cert, chain, validationInfo);
		// Unlike CollectionRS, there is no optional mode here: a missing issuer always fails the
		// check.
		if (issuer == null)
			throw new CertificationException("The issuer of the certificate '" + cert.getSubjectDN()
				+ "' was not found, so its OCSP status cannot be requested");

		URL responder = getResponderURL(cert);
		if (responder == null)
			throw new CertificationException("No OCSP responder is configured or named by the certificate '"
				+ cert.getSubjectDN() + "'");

		CertID certID;
		try {
			// The response is looked up by this CertID, so it hashes the issuer's name and key
			// with the configured algorithm.
			certID = new CertID(configuration.getCertIDHashAlgorithm(), issuer, cert);
		} catch (Exception e) {
			throw new CertificationException("The CertID cannot be computed: " + e.getMessage(), e);
		}
		byte[] nonce = null;
		if (configuration.getUseNonce()) {
			// Each request gets 16 fresh random bytes.
			nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
		}
		OCSPRequest request = createRequest(certID, nonce);

		OCSPResponse response = send(responder, request);
		// A non-successful status fails at once; only transport failures in send are retried.
		if (response.getResponseStatus() != OCSPResponse.successful)
			throw new CertificationException("The OCSP responder at " + responder + " answered with status "
				+ response.getResponseStatus());
		if (!OCSPResponse.id_pkix_ocsp_basic.equals(response.getResponseType()))
			throw new CertificationException("The OCSP responder sent an unsupported response type "
				+ response.getResponseType());

		BasicOCSPResponse basic;
		try {
			basic = new BasicOCSPResponse(response.getResponse().toByteArray());
		} catch (Exception e) {
			throw new CertificationException("The OCSP response cannot be parsed: " + e.getMessage(), e);
		}
		// The signature is verified before the nonce or status is read, so nothing is taken from
		// an unverified response.
		verifyResponder(basic, issuer);

		if (nonce != null) {
			byte[] echoed;
			try {
				echoed = basic.getNonce();
			} catch (Exception e) {
				throw new CertificationException("The nonce of the OCSP response cannot be parsed", e);
			}
			// Arrays.equals returns false for a null echo, so a response without a nonce is
			// rejected when one was sent.
			if (!Arrays.equals(nonce, echoed))
				throw new CertificationException("The OCSP response does not carry the nonce of the request");
		}

		CertificateResponse status = basic.getCertificateResponse(certID);
		if (status == null)
			throw new CertificationException("The OCSP response holds no status for the certificate '"
				+ cert.getSubjectDN() + "'");
		long now = System.currentTimeMillis();
		// With a 300000 ms (5 minute) skew, thisUpdate up to 5 minutes ahead is accepted. A
		// nextUpdate 4 minutes past passes and one 6 minutes past fails. Without a nextUpdate, no
		// expiry is checked.
		if (status.getThisUpdate() != null && status.getThisUpdate().getTime() > now + CLOCK_SKEW)
			throw new CertificationException("The OCSP response is not yet valid: " + status.getThisUpdate());
		if (status.getNextUpdate() != null && status.getNextUpdate().getTime() < now - CLOCK_SKEW)
			throw new CertificationException("The OCSP response is out of date since " + status.getNextUpdate());

		switch (status.getCertStatus()) {
			case CertificateResponse.GOOD:
				LOG.trace("OCSPRevocationChecker: the certificate '" + cert.getSubjectDN() + "' is good", TraceLevel.FINE);
				return;
			case CertificateResponse.REVOKED:
				throw new RevocationException("The certificate '" + cert.getSubjectDN() + "' was revoked on "
					+ status.getRevocationTime() + " according to the OCSP responder at " + responder,
					cert, revokedEntry(cert, status));
			// Any status other than GOOD or REVOKED fails the check.
			default:
				throw new CertificationException("The OCSP responder does not know the status of the certificate '"
					+ cert.getSubjectDN() + "'");
		}
	}

	/**
	 * The configured location first; without one, the first HTTP location of the certificate's
	 * Authority Information Access extension if AIA checking is on.
	 */
	private URL getResponderURL(X509Certificate cert) {
		// A configured URL wins even when AIA checking is on.
		if (configuration.getURLLocation() != null)
			return configuration.getURLLocation();
		if (!configuration.getAIAChecking())
			return null;
		try {
			AuthorityInfoAccess aia = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
			if (aia == null)
				return null;
			for (Enumeration e = aia.getAccessDescriptions(); e.hasMoreElements();) {
				AccessDescription ad = (AccessDescription) e.nextElement();
				if (id_ad_ocsp.equals(ad.getAccessMethod())) {
					// Locations that convertAccessLocation cannot turn into a URL are skipped in
					// favour of the next OCSP entry.
					URL url = OCSPConfiguration.convertAccessLocation(ad.getAccessLocation());
					if (url != null)
						return url;
				}
			}
		} catch (Exception e) {
			// An unreadable extension is treated as naming no responder, so check then fails with
			// "No OCSP responder".
			LOG.trace("OCSPRevocationChecker: the AuthorityInfoAccess extension cannot be read: " + e.getMessage(), TraceLevel.FINE);
		}
		return null;
	}

	private OCSPRequest createRequest(CertID certID, byte[] nonce) throws CertificationException {
		OCSPRequest request = new OCSPRequest(new CertID[] { certID });
		try {
			X509Extensions extensions = new X509Extensions();
			if (nonce != null)
				extensions.addExtension(new Nonce(nonce));
			if (configuration.getIncludeAcceptableResponses())
				extensions.addExtension(new AcceptableResponses(new ObjectID[] { OCSPResponse.id_pkix_ocsp_basic }));
			// Extensions are set only when at least one was added.
			if (extensions.hasExtensions())
				request.setRequestExtensions(extensions);

			if (configuration.getSignRequest()) {
				if (signingParams == null)
					throw new CertificationException("The OCSP request is to be signed, but no signing key was supplied");
				X509Certificate signer = signingParams.getVerificationCertificate();
				if (configuration.getIncludeRequestorName())
					request.setRequestorName(new GeneralName(GeneralName.directoryName, signer.getSubjectDN()));
				X509Certificate[] certs = null;
				// Any other inclusion setting signs with no certificates attached.
				if (configuration.getIncludeVerificationChain() == OCSPConfiguration.INCLUDE_VERIFICATION_CERT) {
					certs = new X509Certificate[] { signer };
				} else if (configuration.getIncludeVerificationChain() == OCSPConfiguration.INCLUDE_ALL_CERTS) {
					List all = new ArrayList();
					all.add(signer);
					X509Certificate[] caChain = signingParams.getCaCertificateChain();
					if (caChain != null)
						all.addAll(Arrays.asList(caChain));
					certs = (X509Certificate[]) all.toArray(new X509Certificate[all.size()]);
				}
				request.sign(configuration.getSigningAlgorithm(), signingParams.getSigningKey(), certs);
			}
		} catch (CertificationException e) {
			// Own exceptions are rethrown as they are, so the catch below does not wrap them.
			throw e;
		} catch (Exception e) {
			throw new CertificationException("The OCSP request cannot be created: " + e.getMessage(), e);
		}
		return request;
	}

	/**
	 * Sends the request, trying again up to the configured number of retries when the transport
	 * fails.
	 */
	private OCSPResponse send(URL responder, OCSPRequest request) throws CertificationException {
		OCSPProtocolHandler handler;
		try {
			handler = OCSPProtocolHandlerFactory.getOCSPProtocolHandler(responder, configuration);
		} catch (Exception e) {
			throw new CertificationException("No OCSP transport for " + responder + ": " + e.getMessage(), e);
		}
		handler.setConnectTimeout(configuration.getConnectTimeout());
		handler.setReadTimeout(configuration.getReadTimeout());

		Exception last = null;
		// The number of attempts is retries + 1: with 2 retries there are 3 attempts. With a
		// negative count none is made, and the exception below has a null cause.
		for (int attempt = 0; attempt <= configuration.getRetries(); attempt++) {
			try {
				int code = handler.sendRequest(request);
				// A wrong HTTP status is thrown as a CertificationException, which is rethrown
				// below, so it is not retried.
				if (code != handler.getSuccessCode())
					throw new CertificationException("The OCSP responder at " + responder + " answered with HTTP status " + code);
				return handler.getOCSPResponse();
			} catch (IOException e) {
				last = e;
				LOG.trace("OCSPRevocationChecker: attempt " + (attempt + 1) + " to reach " + responder + " failed: " + e.getMessage(), TraceLevel.FINE);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before giving up.
				Thread.currentThread().interrupt();
				throw new CertificationException("Interrupted while waiting for the OCSP responder", e);
			} catch (CertificationException e) {
				throw e;
			} catch (Exception e) {
				throw new CertificationException("The answer of the OCSP responder at " + responder + " cannot be read: "
					+ e.getMessage(), e);
			}
		}
		throw new CertificationException("The OCSP responder at " + responder + " cannot be reached", last);
	}

	/**
	 * Checks that the response is signed by a certificate trusted for this purpose.
	 */
	private void verifyResponder(BasicOCSPResponse basic, X509Certificate issuer) throws CertificationException {
		// A copy is made, so adding the issuer and the response certificates leaves the configured
		// list untouched.
		List candidates = new ArrayList(configuration.getResponderCertificateList());
		candidates.add(issuer);
		candidates.addAll(Arrays.asList(basic.getCertificates()));
		for (int i = 0; i < candidates.size(); i++) {
			X509Certificate responder = (X509Certificate) candidates.get(i);
			// A candidate must match the response's responder ID and verify its signature. After
			// that, a certificate carried only in the response is accepted solely as a delegated
			// responder.
			if (!basic.isResponder(responder) || !basic.verify(responder.getPublicKey()))
				continue;
			if (configuration.getResponderCertificateList().contains(responder) || responder.equals(issuer)
				|| isDelegatedResponder(responder, issuer))
				return;
		}
		throw new CertificationException("The OCSP response is not signed by a trusted responder");
	}

	/**
	 * Whether responder is a current certificate that issuer issued for OCSP signing (RFC 6960,
	 * 4.2.2.2).
	 */
	private static boolean isDelegatedResponder(X509Certificate responder, X509Certificate issuer) {
		try {
			if (!responder.getIssuerDN().equals(issuer.getSubjectDN()))
				return false;
			// A failed signature or validity check throws into the catch below and yields false.
			responder.verify(issuer.getPublicKey());
			responder.checkValidity();
			ExtendedKeyUsage eku = (ExtendedKeyUsage) responder.getExtension(ExtendedKeyUsage.oid);
			if (eku == null)
				return false;
			ObjectID[] purposes = eku.getKeyPurposeIDs();
			// Only an ExtendedKeyUsage holding ocspSigning qualifies; a certificate without that
			// extension is never delegated.
			for (int i = 0; i < purposes.length; i++)
				if (ExtendedKeyUsage.ocspSigning.equals(purposes[i]))
					return true;
		} catch (Exception e) {
			LOG.trace("OCSPRevocationChecker: '" + responder.getSubjectDN() + "' is no delegated responder: " + e.getMessage(), TraceLevel.FINE);
		}
		return false;
	}

	/**
	 * Describes the revocation as a CRL entry, so that RevocationException can report its date and
	 * reason.
	 */
	private static RevokedCertificate revokedEntry(X509Certificate cert, CertificateResponse status) {
		try {
			// The entry follows the CRL revokedCertificates layout: serial, revocation date, then
			// optional extensions.
			SEQUENCE entry = new SEQUENCE();
			entry.addComponent(new INTEGER(cert.getSerialNumber()));
			entry.addComponent(new ChoiceOfTime(status.getRevocationTime()).toASN1Object());
			// A negative reason adds no reasonCode extension.
			if (status.getRevocationReason() >= 0) {
				SEQUENCE extension = new SEQUENCE();
				extension.addComponent(ReasonCode.oid);
				// The extension value is the DER ENUMERATED wrapped in an OCTET STRING. No
				// critical flag is added.
				extension.addComponent(new OCTET_STRING(DerCoder.encode(new ENUMERATED(status.getRevocationReason()))));
				SEQUENCE extensions = new SEQUENCE();
				extensions.addComponent(extension);
				entry.addComponent(extensions);
			}
			return new RevokedCertificate(entry);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof OCSPRevocationChecker))
			return false;
		OCSPConfiguration other = ((OCSPRevocationChecker) o).configuration;
		// Equality rests on the configuration alone, so checkers with different signing keys or
		// ValidationInfo compare equal.
		return (configuration == null) ? other == null : configuration.equals(other);
	}

	@Override
	public int hashCode() {
		return (configuration == null) ? 0 : configuration.hashCode();
	}
}
