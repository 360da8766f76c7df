package com.solrator.toolkit.security.crypto.mac;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;

/**
 * CAST-128 (RFC 2144) CBC-MAC.
 */
public final class Cast128Mac extends BlockCipherMac
{
	public Cast128Mac()
	{
		// Two entries form a range: any key from 5 to 16 bytes.
		super("CAST128", 8, new int[] {5, 16});
	}

	@Override
	Mac createMac(int macBits)
	{
		return new CBCBlockCipherMac(new org.bouncycastle.crypto.engines.CAST5Engine(), macBits);
	}
}
