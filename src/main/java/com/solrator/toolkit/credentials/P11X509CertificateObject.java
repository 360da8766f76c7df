/*
 * Records the attributes of a PKCS#11 X.509 certificate object stored on the token. Subject and
 * value are required, while ckaId, the certificate definition id and the container name may be
 * null. The certificate type is always set to the default code.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

/**
 * Information about a PKCS#11 X509 Certificate "storage" object in the cryptographic token.
 */
public final class P11X509CertificateObject extends P11StorageObject
{
	/**
	 * Zero is the PKCS#11 CKC_X_509 certificate type.
	 */
	private static final long DEFAULT_CERTIFICATE_TYPE = 0L;

	private long certificateType;
	private byte[] ckaSubject;
	private byte[] ckaId;
	private byte[] value;
	private EntrustCertInfoId certDefnId;
	private String capiKeyContainerName;

	P11X509CertificateObject(
		Boolean ckaPrivate,
		String ckaLabel,
		byte[] ckaSubject,
		byte[] ckaId,
		byte[] value,
		EntrustCertInfoId certDefnId,
		String capiKeyContainerName
	)
	{
		super(
			P11StorageObject.CLASS_CERTIFICATE,
			Boolean.TRUE, /* ckaToken */
			ckaPrivate,
			ckaLabel
		);
		// Subject is checked first, so if both subject and value are null the message names
		// CKA_SUBJECT.
		if (null == ckaSubject) {
			throw new IllegalArgumentException("'CKA_SUBJECT' is required");
		}
		try {
			if (null == value) {
				throw new IllegalArgumentException("'CKA_VALUE' is required");
			}
		} catch (IllegalArgumentException t) { throw t; }
		this.certificateType = P11X509CertificateObject.DEFAULT_CERTIFICATE_TYPE;
		this.ckaSubject = ckaSubject;
		this.ckaId = ckaId;
		this.value = value;
		this.certDefnId = certDefnId;
		this.capiKeyContainerName = capiKeyContainerName;
	}

	public long getCkaCertificateType()
	{
		return this.certificateType;
	}

	public byte[] getCkaSubject()
	{
		return this.ckaSubject;
	}

	public byte[] getCkaId()
	{
		return this.ckaId;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes show up in this object.
	 */
	public byte[] getValue()
	{
		return this.value;
	}

	public EntrustCertInfoId getCertDefnId()
	{
		return this.certDefnId;
	}

	public String getCAPIKeyContainerName()
	{
		return this.capiKeyContainerName;
	}
}
