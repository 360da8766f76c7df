package com.solrator.toolkit.credentials;

import java.io.InputStream;

/**
 * Public reader for an EPF that comes from a stream; the work is done by a BaseProfileReader.
 */
public final class StreamProfileReader extends CredentialReader
{
	/**
	* This constructor is equivalent to {@link #StreamProfileReader(java.io.InputStream,java.lang.String,java.lang.String)} with 
	* the last two parameters set to null. 
	* @param in the stream containing the EPF
	*/
	public StreamProfileReader(InputStream in)
	{
		this(in, null, null);
	}

	/**
	* Same as {@link #StreamProfileReader(java.io.InputStream)} but the values of 
	* directory and baseName are preserved.
	* @param in the stream containing the EPF
	* @param dir the name of the directory where the name contained in 
	*        the stream came from
	* @param baseName any character String which specifies the base 
	*        name of the EPF (optional). A recommended 
	*        value for this field is the distinguished common name.
	*/
	public StreamProfileReader(InputStream in, String dir, String baseName)
	{
		// A null stream is rejected here, before any reader object is built.
		if(in == null) throw new IllegalArgumentException("'inputStream' cannot be null");
	
		verifier = new BaseProfileReader(in, dir, baseName);
	}

	@Override
	public String getType()
	{
		return "StreamProfileReader";
	}
}
