package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.spec.IDEAParameterSpec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.security.cipher.IvParameters;
import iaik.utils.Util;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * A <code>IDEAParameters</code> object holding an IDEA initialization vector.
 * 
 * @IAIK.ExcludeAll
 */

public class IDEAParameters extends IvParameters
{

	/**
	 * Returns the encoded initialization parameters in ASN.1 format
	 * 
	 * @return the encoded initialization parameters in ASN.1 format
	 */

	protected byte[] engineGetEncoded()
	{
		// The current iv is encoded through IDEAParameterSpec. engineInit(byte[]) reads back the
		// same ASN.1 form.
		return DerCoder.encode(new IDEAParameterSpec(iv).toASN1Object());
	}


	/**
	 * Returns the encoded initialization algorithm parameters, using the specified
	 * encoding scheme.
	 * <p>
	 * The ASN.1 encoding format is supported.
	 * 
	 * @param format
	 *            the name of the encoding format to use. The ASN.1 encoding format
	 *            is supported. Other encoding formats are not supported.
	 * @return the encoded initialization parameters in the specified encoding
	 *         format
	 */

	protected byte[] engineGetEncoded(String format) throws IOException
	{
		// The format is ignored, so every format name yields the ASN.1 encoding.
		return engineGetEncoded();
	}


	/**
	 * Returns a transparent specification of the initialization parameters.
	 * 
	 * @param paramSpec
	 *            the specification class
	 * @return the parameter specification
	 * @exception InvalidParameterSpecException
	 *                if the initialization parameters cannot be returned in the
	 *                specified parameter specification paramSpec
	 */

	protected java.security.spec.AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
					throws java.security.spec.InvalidParameterSpecException
	{
		java.security.spec.AlgorithmParameterSpec spec = null;

		// A fresh spec is built from the current iv on each call. Changing it does not alter this
		// object.
		spec = new IDEAParameterSpec(iv);

		try
		{

			// This is true only when paramSpec is IDEAParameterSpec or a subclass of it. For
			// example, AlgorithmParameterSpec.class is false here and falls through.
			if (spec.getClass().isAssignableFrom(paramSpec))
			{
				return spec;
			}

			// Any other requested class is left to IvParameters.
			return super.engineGetParameterSpec(paramSpec);

		}
		catch (InvalidParameterSpecException e)
		{
			throw e;
		}

	}


	/**
	 * Initialize parameters with specified parameter specification.
	 * <p>
	 * The specified parameter paramSpec must be an instance of
	 * <code>IDEAParameterSpec</code> or <code>IvParameterSpec</code>; otherwise an
	 * <code>InvalidParameterSpecException</code> is thrown.
	 * 
	 * @param paramSpec
	 *            the parameter specification
	 * @exception InvalidParameterSpecException
	 *                if the given parameter specification is inappropriate for the
	 *                initialization of these parameters, or when the initVector
	 *                (IV) is not 8 octets long
	 */

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
	{

		// iv is assigned before it is validated. If the length check throws, the rejected IV is
		// still stored.
		if (paramSpec instanceof IDEAParameterSpec)
		{
			iv = ((IDEAParameterSpec) paramSpec).getIV();
		}
		else if (paramSpec instanceof javax.crypto.spec.IvParameterSpec)
		{
			iv = ((javax.crypto.spec.IvParameterSpec) paramSpec).getIV();
		}
		else
		{
			throw new InvalidParameterSpecException("Parameter must be IvParameterSpec or IDEAParameterSpec");
		}

		try
		{

			// A null IV is accepted and stays null. engineToString then prints "iv: null".
			if (iv == null)
			{
				return;
			}
			// IDEA has a 64-bit block, so the IV must be exactly 8 bytes. A 16-byte IV is
			// rejected.
			if (iv.length != 8)
			{
				throw new InvalidParameterSpecException("IV must be 8 octets long!");
			}


		}
		catch (InvalidParameterSpecException e)
		{
			throw e;
		}
	}


	/**
	 * Import the specified parameters and decode them according to the primary
	 * decoding format (ASN.1).
	 * 
	 * @param params
	 *            the encoded parameters value
	 * @exception IOException
	 *                on decoding errors
	 */

	protected void engineInit(byte[] params) throws IOException
	{
		try
		{
			ASN1Object asn1Object = DerCoder.decode(params);
			iv = (new IDEAParameterSpec(asn1Object)).getIV();
		}
		catch (CodingException e)
		{
			// CodingException is rewrapped because IOException is the only checked exception this
			// method may throw.
			throw new IOException("DER decoding error: " + e.getMessage());
		}
	}


	/**
	 * Import the specified parameters and decode them according to the specified
	 * decoding scheme.
	 * 
	 * @param format
	 *            the name of the decoding scheme to use. The ASN.1 coding scheme is
	 *            supported. Other schemes are not supported.
	 * @param params
	 *            the encoded parameters value
	 * @exception IOException
	 *                on decoding errors
	 */

	protected void engineInit(byte[] params, String format) throws IOException
	{
		// The format is ignored. Every scheme is decoded as ASN.1.
		engineInit(params);
	}


	/**
	 * Returns a formatted string describing these parameters.
	 * 
	 * @return a formatted string describing these parameters.
	 */

	protected String engineToString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("iv: ");

		if (iv != null)
		{
			sb.append(Util.toString(iv));
		}
		else
		{
			sb.append("null");
		}

		return sb.toString();
	}

}
