package com.solrator.toolkit.security.crypto.digest;

/**
 * The SHA-256 message digest (FIPS 180-4), as the JDK computes it.
 */
public final class SHA256 extends DelegatingDigest
{
	public SHA256()
	{
		// Gives 32 bytes. A missing SUN provider raises ProviderException.
		super("SHA-256", jdkDigest("SHA-256"));
	}
}
