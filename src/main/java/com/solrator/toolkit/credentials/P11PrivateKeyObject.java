/*
 * Records the attributes of a PKCS#11 private-key object, fixing its class to private key and both
 * its token and private flags to TRUE. The constructor requires a certificate definition id and a
 * CAPI key container name. The matching certificate object is linked later through the
 * package-private setter and stays null until then. Getters hand back the stored references,
 * including the ckaId array itself.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

/**
 * Information about a PKCS#11 private-key "storage" object.
 * </p><p>
 * NOTE: The matching certificate object is not set by the constructor; it is set
 * with {@link #setMatchingP11CertObj(P11X509CertificateObject)}.
 */
public final class P11PrivateKeyObject extends P11StorageObject
{

	private EncryptedValue encryptedPrivateKey;
	private EntrustCertInfoId certDefnId;
	private String capiKeyContainerName;
	private P11X509CertificateObject matchingP11CertObj;

	P11PrivateKeyObject(
		String ckaLabel,
		byte[] ckaId,
		Boolean ckaSensitive,
		Boolean ckaDecrypt,
		Boolean ckaSign,
		Boolean ckaExtractable,
		EntrustCertInfoId certDefnId,
		EncryptedValue encryptedPrivateKey,
		String capiKeyContainerName
	)
	{
		super(
			P11StorageObject.CLASS_PRIVATE_KEY,
			Boolean.TRUE, /* ckaToken */
			Boolean.TRUE, /* ckaPrivate */
			ckaLabel
		);
		// Validation runs after the superclass constructor. ckaId, the four Boolean flags and
		// encryptedPrivateKey may all be null.
		if (null == certDefnId) {
			throw new IllegalArgumentException("The certificate definition identifier is required");
		}
		try {
			if (null == capiKeyContainerName) {
				throw new IllegalArgumentException("The CAPI ckey container name is required");
			}
		} catch (IllegalArgumentException t) { throw t; }
		this.ckaId = ckaId;
		this.ckaSensitive = ckaSensitive;
		this.ckaDecrypt = ckaDecrypt;
		this.ckaSign = ckaSign;
		this.ckaExtractable = ckaExtractable;
		this.certDefnId = certDefnId;
		this.encryptedPrivateKey = encryptedPrivateKey;
		this.capiKeyContainerName = capiKeyContainerName;
	}

	/**
	 * Accepts null and may be called again; the last call wins.
	 */
	void setMatchingP11CertObj(P11X509CertificateObject p11CertObj)
	{
		this.matchingP11CertObj = p11CertObj;
	}

	/**
	 * Boolean wrappers keep whatever was passed, so each may be null.
	 */
	private Boolean ckaSensitive;
	private Boolean ckaDecrypt;
	private Boolean ckaSign;
	private Boolean ckaExtractable;
	private byte[] ckaId;

	public byte[] getCkaId()
	{
		return this.ckaId;
	}

	public Boolean getCkaSensitive()
	{
		return this.ckaSensitive;
	}

	public Boolean getCkaDecrypt()
	{
		return this.ckaDecrypt;
	}

	public Boolean getCkaSign()
	{
		return this.ckaSign;
	}

	public Boolean getCkaExtractable()
	{
		return this.ckaExtractable;
	}

	public EntrustCertInfoId getCertDefnId()
	{
		return this.certDefnId;
	}

	public EncryptedValue getEncryptedPrivateKey()
	{
		return this.encryptedPrivateKey;
	}

	public String getCAPIKeyContainerName()
	{
		return this.capiKeyContainerName;
	}

	/**
	 * Returns null until setMatchingP11CertObj has been called.
	 */
	public P11X509CertificateObject getMatchingP11CertObj()
	{
		return this.matchingP11CertObj;
	}
}
