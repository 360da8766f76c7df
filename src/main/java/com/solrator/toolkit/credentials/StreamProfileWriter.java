package com.solrator.toolkit.credentials;

import java.io.OutputStream;

/**
 * Public writer for an EPF to a stream. The hash count is checked against MINIMUM_HASH_COUNT when
 * the writer is built.
 */
public final class StreamProfileWriter extends CredentialWriter
{
	/**
	* Algorithm used to store the Entrust private keys
	*/
	public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";

	/**
	* Number of iterations used to generate the protection keys
	*/
	public static final int DEFAULT_HASH_COUNT = 10000;
	
	/**
	* Minimum enforced number of iterations used to generate the protection keys
	*/
	public static final int MINIMUM_HASH_COUNT = 5000;

	/**
	* This constructor is equivalent to 
	* {@link #StreamProfileWriter(java.io.OutputStream,int,java.lang.String,java.lang.String)}
	* with a hash count of 0 and the last two parameters set to null.
	* @param out at instance of the {@link java.io.OutputStream} where the EPF is to be written
	*/
	public StreamProfileWriter(OutputStream out)
	{
		// The hash count of 0 is passed to ApfReader.checkHashCount together with the minimum of
		// 5000.
		this(out, 0, (String)null, (String)null);
	}

	/**
	* Same as {@link #StreamProfileWriter(OutputStream,String,int,String,String)}
	* using the default values for the last two parameters.
	* @param out an instance of the {@link java.io.OutputStream} where the EPF is to be written
	* @param protectionAlgorithm the algorithm used for Entrust Profile protection. See
	*        {@link EntrustProfileProtectionAlgorithms}
	* @param hashCount the number of iterations of key derivation process
	*/
	public StreamProfileWriter(OutputStream out, String protectionAlgorithm, int hashCount)
	{
		this(out, protectionAlgorithm, hashCount, (String)null, (String)null);
	}
	
	/**
	* This constructor is equivalent to 
	* {@link #StreamProfileWriter(OutputStream,int,String,String)}
	* using the default values for the last two parameters.
	* @param out an instance of the {@link java.io.OutputStream} where the EPF is to be written
	* @param hashCount the number of iterations which will be performed by the internal algorithm when generating 
	*        a key from a password
	*/
	public StreamProfileWriter(OutputStream out, int hashCount)
	{
		this(out, hashCount, (String)null, (String)null);
	}
	
	/**
	* Same as {@link #StreamProfileWriter(OutputStream,int,String,String)} but the protection
	* algorithm is checked first.
	* @param out an instance of the {@link java.io.OutputStream} where the EPF is to be written
	* @param protectionAlgorithm the algorithm used for Entrust Profile protection. See
	*        {@link EntrustProfileProtectionAlgorithms}
	* @param hashc the number of iterations which will be performed by the internal algorithm when generating 
	*        a key from a password
	* @param mac the algorithm used to compute the Message Authentication Code used to protect the EPF.
	* @param sha1Algorithm the secondary hash algorithm that will be used when generating the Message Authentication Code.
	*/
	public StreamProfileWriter(OutputStream out, String protectionAlgorithm, int hashc, String mac, String sha1Algorithm)
	{
		if(out == null) throw new IllegalArgumentException("'outputStream' cannot be null");

		// An unsupported algorithm is rejected by checkAlgorithm before the writer is built.
		EntrustProfileProtectionAlgorithms.checkAlgorithm(protectionAlgorithm);
		ApfReader.checkHashCount(hashc, MINIMUM_HASH_COUNT);

		handler = new ProfileStreamWriter(out, hashc, mac, sha1Algorithm);
		((ProfileStreamWriter) handler).setProtectionProfile(protectionAlgorithm);
	}
	
	/**
	* Creates a writer for the given stream without a protection algorithm.
	* @param out an instance of the {@link java.io.OutputStream} where the EPF is to be written
	* @param hashc the number of iterations which will be performed by the internal algorithm when generating 
	*        a key from a password
	* @param mac the algorithm used to compute the Message Authentication Code used to protect the EPF.
	* @param sha1Algorithm the secondary hash algorithm that will be used when generating the Message Authentication Code.
	*/
	public StreamProfileWriter(OutputStream out, int hashc, String mac, String sha1Algorithm)
	{
		if(out == null) throw new IllegalArgumentException("'outputStream' cannot be null");

		ApfReader.checkHashCount(hashc, MINIMUM_HASH_COUNT);
		handler = new ProfileStreamWriter(out, hashc, mac, sha1Algorithm);
	}

	
	@Override
	public String getType()
	{
		return "StreamProfileWriter";
	}
}
