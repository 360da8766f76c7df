package com.solrator.toolkit.security.crypto.mac;

/**
 * Generates HmacSHA512 keys, 512 bits long unless another size is asked for.
 */
public final class Sha512HMacKeyGenerator extends HMacKeyGenerator
{
	public Sha512HMacKeyGenerator()
	{
		// The 512-bit default gives a 64-byte key.
		super("HmacSHA512", 512);
	}
}
