package com.solrator.toolkit.security.crypto.digest;

/**
 * The SHA-384 message digest (FIPS 180-4), as the JDK computes it.
 */
public final class SHA384 extends DelegatingDigest
{
	public SHA384()
	{
		// Gives 48 bytes. A missing SUN provider raises ProviderException.
		super("SHA-384", jdkDigest("SHA-384"));
	}
}
