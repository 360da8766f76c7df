package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * A Container which store keys and certificates used by CMS and PKCS7.
 */
public interface KeyAndCertContainer {
	/**
	 * Returns a private signing key.
	 * @return
	 *      The private key used to generate a signature as a PrivateKey.
	 * @exception UserNotLoggedInException
	 *      If a problem occurred in creating the signing key.
	 */
	public PrivateKey getSigningKey() throws UserNotLoggedInException;

	/**
	 * Retrieves the decryption key associated with the signer.<p>
	 * @param issuer
     *     The X.509 name of the issuer.
     * @param serialNumber
     *     The serial number of the certificate.
     * @return The decryption key.
	 */
	public PrivateKey getDecryptionKey(Name issuer, String serialNumber) throws UserNotLoggedInException;

	/**
	 * @return  The certificate chain of this entity as X.509 certificates.
	 * @exception UserFatalException  If a problem occurred in getting the certificate.
	 * @exception UserNotLoggedInException  never
	 */
	public X509Certificate[] getCaCertificateChain() throws UserFatalException, UserNotLoggedInException;

	/**
	 * @return  The this entity's verification certificate as an X.509 certificate.
	 * @exception UserNotLoggedInException  never
	 */
	public X509Certificate getVerificationCertificate() throws UserNotLoggedInException;

	/**
	 * @return  The this entity's encryption certificate as an X.509 certificate.
	 * @exception UserNotLoggedInException  never
	 */
	public X509Certificate getEncryptionCertificate() throws UserNotLoggedInException;

	/**
	 * Gets the certificate store being used for the entity, if any.
	 * @return The certificate store being used, or null if there is none.
	 */
	public CollectionCS getCertificateStore() throws UserNotLoggedInException;
}
