package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

/**
 * Checks certificates, or a whole chain, for revocation. Each method returns normally on success
 * and throws CertificationException otherwise.
 */
public interface RevocationChecker {
	/**
	 * Interface fields are implicitly public static final, so every implementing class shares this
	 * one trace log through the name LOG.
	 */
	static TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.revocation.RevocationChecker", "RevocationChecker");

	/**
	 * Checks a certificate chain for revocation.
	 * 
	 * @param chain
	 *            the certification path to check
	 * @exception CertificationException
	 *                if the certificates are unable to be verified or
	 *                revocation checking fails
	 **/
	public void check(X509Certificate[] chain) throws CertificationException;

	/**
	 * Checks a certificate for revocation.
	 * 
	 * @param cert
	 *            the certificate to check for revocation
	 * @param chain
	 *            the certification path to which the certificate should be
	 *            verified (or null if not available)
	 * @exception CertificationException
	 *                if the certificate is unable to be verified or revocation
	 *                checking fails
	 */
	public void check(X509Certificate cert, X509Certificate[] chain) throws CertificationException;

	/**
	 * Checks a certificate for revocation.
	 * 
	 * @param cert
	 *            the certificate to check for revocation
	 * @param chain
	 *            the certification path to which the certificate should be
	 *            verified (or null if not available)
	 * @param index
	 *            the index of the certificate in the chain[] array
	 * @exception CertificationException
	 *                if the certificate is unable to be verified or revocation
	 *                checking fails
	 */
	public void check(X509Certificate cert, X509Certificate[] chain, int index) throws CertificationException;

	/**
	 * Checks a single certificate for revocation.
	 * 
	 * @param cert
	 *            the certificate to check for revocation
	 * @exception CertificationException
	 *                if the certificate is unable to be verified or revocation
	 *                checking fails
	 */
	public void check(X509Certificate cert) throws CertificationException;

}
