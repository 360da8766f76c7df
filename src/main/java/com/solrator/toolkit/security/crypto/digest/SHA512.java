package com.solrator.toolkit.security.crypto.digest;

/**
 * The SHA-512 message digest (FIPS 180-4), as the JDK computes it.
 */
public final class SHA512 extends DelegatingDigest
{
	public SHA512()
	{
		// Gives 64 bytes. A missing SUN provider raises ProviderException.
		super("SHA-512", jdkDigest("SHA-512"));
	}
}
