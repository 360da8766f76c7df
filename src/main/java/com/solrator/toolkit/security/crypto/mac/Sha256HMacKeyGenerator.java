package com.solrator.toolkit.security.crypto.mac;

/**
 * Generates HmacSHA256 keys, 256 bits long unless another size is asked for.
 */
public final class Sha256HMacKeyGenerator extends HMacKeyGenerator
{
	public Sha256HMacKeyGenerator()
	{
		// The 256-bit default gives a 32-byte key.
		super("HmacSHA256", 256);
	}
}
