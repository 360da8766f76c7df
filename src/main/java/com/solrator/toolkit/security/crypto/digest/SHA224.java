package com.solrator.toolkit.security.crypto.digest;

/**
 * The SHA-224 message digest (FIPS 180-4), as the JDK computes it.
 */
public final class SHA224 extends DelegatingDigest
{
	public SHA224()
	{
		// Gives 28 bytes. A missing SUN provider raises ProviderException.
		super("SHA-224", jdkDigest("SHA-224"));
	}
}
