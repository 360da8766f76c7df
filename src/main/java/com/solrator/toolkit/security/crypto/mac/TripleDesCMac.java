package com.solrator.toolkit.security.crypto.mac;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CMac;

/**
 * Triple DES CMAC (NIST SP 800-38B).
 */
public final class TripleDesCMac extends BlockCipherMac
{
	public TripleDesCMac()
	{
		// Only 24-byte keys are accepted, so 16-byte two-key keys are rejected.
		super("DESede", 8, new int[] {24});
	}

	@Override
	Mac createMac(int macBits)
	{
		return new CMac(new org.bouncycastle.crypto.engines.DESedeEngine(), macBits);
	}
}
