/*
 * Abstract base that holds the four attributes shared by every PKCS#11 storage object here.
 * Subclasses pass a class code, and the is...Object tests compare it with the constants below.
 */
package com.solrator.toolkit.credentials;

/**
 * Base class for PKCS#11 "storage" objects, such as PKCS#11 data,
 * certificate and private-key objects.
 */
public abstract class P11StorageObject
{
	/**
	 * These codes match PKCS#11 CKO_DATA, CKO_CERTIFICATE and CKO_PRIVATE_KEY.
	 */
	static final long CLASS_DATA = 0L;
	static final long CLASS_CERTIFICATE = 1L;
	static final long CLASS_PRIVATE_KEY = 3L;

	private long ckaClass;
	private Boolean ckaToken;
	private Boolean ckaPrivate;
	private String ckaLabel;

	/**
	 * Package-private, so only subclasses in this package can be created.
	 */
	P11StorageObject(
		long ckaClass,
		Boolean ckaToken,
		Boolean ckaPrivate,
		String ckaLabel
	)
	{
		this.ckaClass = ckaClass;
		this.ckaToken = ckaToken;
		this.ckaPrivate = ckaPrivate;
		this.ckaLabel = ckaLabel;
	}

	public long getCkaClass()
	{
		return this.ckaClass;
	}

	public Boolean getCkaToken()
	{
		return this.ckaToken;
	}

	public Boolean getCkaPrivate()
	{
		return this.ckaPrivate;
	}

	public String getCkaLabel()
	{
		return this.ckaLabel;
	}

	/**
	 * For example, a P11DataObject carries class 0, so this returns true and the other two tests
	 * return false.
	 */
	public boolean isDataObject()
	{
		return (P11StorageObject.CLASS_DATA == this.ckaClass);
	}

	public boolean isX509CertificateObject()
	{
		return (P11StorageObject.CLASS_CERTIFICATE == this.ckaClass);
	}

	public boolean isPrivateKeyObject()
	{
		return (P11StorageObject.CLASS_PRIVATE_KEY == this.ckaClass);
	}
}
