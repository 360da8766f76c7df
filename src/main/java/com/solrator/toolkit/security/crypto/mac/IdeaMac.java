package com.solrator.toolkit.security.crypto.mac;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;

/**
 * IDEA CBC-MAC.
 */
public final class IdeaMac extends BlockCipherMac
{
	public IdeaMac()
	{
		// Only 16-byte keys are accepted; the MAC is at most 64 bits.
		super("IDEA", 8, new int[] {16});
	}

	@Override
	Mac createMac(int macBits)
	{
		return new CBCBlockCipherMac(new org.bouncycastle.crypto.engines.IDEAEngine(), macBits);
	}
}
