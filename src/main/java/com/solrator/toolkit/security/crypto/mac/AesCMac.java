package com.solrator.toolkit.security.crypto.mac;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CMac;

/**
 * AES-CMAC (NIST SP 800-38B, RFC 4493).
 */
public final class AesCMac extends BlockCipherMac
{
	public AesCMac()
	{
		// Three entries: exactly 16, 24 or 32 byte keys, not a range.
		super("AES", 16, new int[] {16, 24, 32});
	}

	@Override
	Mac createMac(int macBits)
	{
		return new CMac(new org.bouncycastle.crypto.engines.AESEngine(), macBits);
	}
}
