package com.solrator.toolkit.security.crypto.digest;

/**
 * The SHA-1 message digest (FIPS 180-4), as the JDK computes it.
 */
public final class SHA1 extends DelegatingDigest
{
	public SHA1()
	{
		// Gives 20 bytes. A missing SUN provider raises ProviderException.
		super("SHA-1", jdkDigest("SHA-1"));
	}
}
