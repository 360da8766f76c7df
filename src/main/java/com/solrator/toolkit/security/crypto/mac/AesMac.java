package com.solrator.toolkit.security.crypto.mac;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;

/**
 * AES CBC-MAC.
 */
public final class AesMac extends BlockCipherMac
{
	public AesMac()
	{
		// Three entries: exactly 16, 24 or 32 byte keys, not a range.
		super("AES", 16, new int[] {16, 24, 32});
	}

	@Override
	Mac createMac(int macBits)
	{
		return new CBCBlockCipherMac(new org.bouncycastle.crypto.engines.AESEngine(), macBits);
	}
}
