package com.solrator.toolkit.security.crypto.mac;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;

/**
 * DES CBC-MAC (FIPS 113).
 */
public final class DesMac extends BlockCipherMac
{
	public DesMac()
	{
		// Only 8-byte keys are accepted; the MAC is at most 64 bits.
		super("DES", 8, new int[] {8});
	}

	@Override
	Mac createMac(int macBits)
	{
		return new CBCBlockCipherMac(new org.bouncycastle.crypto.engines.DESEngine(), macBits);
	}
}
