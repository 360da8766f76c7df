package com.solrator.toolkit.security.crypto.digest;

/**
 * The RIPEMD-160 message digest (Dobbertin, Bosselaers and Preneel, ISO/IEC 10118-3), which the JDK
 * lacks; Bouncy Castle computes it.
 */
public final class RipeMd160 extends DelegatingDigest
{
	public RipeMd160()
	{
		// Built directly rather than looked up, so no provider needs installing.
		super("RIPEMD-160", new org.bouncycastle.jcajce.provider.digest.RIPEMD160.Digest());
	}
}
