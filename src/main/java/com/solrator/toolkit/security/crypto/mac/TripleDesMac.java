package com.solrator.toolkit.security.crypto.mac;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;

/**
 * Triple DES CBC-MAC.
 */
public final class TripleDesMac extends BlockCipherMac
{
	public TripleDesMac()
	{
		// Only 24-byte keys are accepted, so 16-byte two-key keys are rejected.
		super("DESede", 8, new int[] {24});
	}

	@Override
	Mac createMac(int macBits)
	{
		return new CBCBlockCipherMac(new org.bouncycastle.crypto.engines.DESedeEngine(), macBits);
	}
}
