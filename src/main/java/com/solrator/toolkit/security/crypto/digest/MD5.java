package com.solrator.toolkit.security.crypto.digest;

/**
 * The MD5 message digest (RFC 1321), as the JDK computes it.
 */
public final class MD5 extends DelegatingDigest
{
	public MD5()
	{
		// Throws ProviderException if SUN is absent or lacks MD5.
		super("MD5", jdkDigest("MD5"));
	}
}
