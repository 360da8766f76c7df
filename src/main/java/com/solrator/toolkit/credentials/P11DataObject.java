/*
 * Records the attributes of a PKCS#11 data object marked as a token object. One constructor takes
 * the value as bytes; the other ASCII-encodes a string value and also stores an application name.
 */
package com.solrator.toolkit.credentials;

import iaik.utils.Util;

/**
 * Information about a PKCS#11 data "storage" object in the PKCS#11 token.
 */
public final class P11DataObject extends P11StorageObject
{
	private String ckaApplication;
	private byte[] ckaValue;

	P11DataObject(
		Boolean ckaPrivate,
		String ckaLabel,
		byte[] ckaValue
	)
	{
		super(
			P11StorageObject.CLASS_DATA,
			Boolean.TRUE, /* ckaToken */
			ckaPrivate,
			ckaLabel
		);
		this.ckaValue = ckaValue;
	}

	P11DataObject(
		Boolean ckaPrivate,
		String ckaLabel,
		String ckaApplication, 
		String ckaValue
	)
	{
		super(
			P11StorageObject.CLASS_DATA,
			Boolean.TRUE, /* ckaToken */
			ckaPrivate,
			ckaLabel
		);
		// A null string leaves ckaValue null rather than an empty array.
		if (null != ckaValue) {
			this.ckaValue = Util.toASCIIBytes(ckaValue);
		}
		this.ckaApplication = ckaApplication; 
	}

	public String getCkaApplication()
	{
		return this.ckaApplication;
	}

	public byte[] getCkaValue()
	{
		return this.ckaValue;
	}
}
