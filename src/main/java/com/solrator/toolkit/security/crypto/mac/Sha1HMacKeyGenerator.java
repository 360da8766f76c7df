package com.solrator.toolkit.security.crypto.mac;

/**
 * Generates HmacSHA1 keys, 160 bits long unless another size is asked for.
 */
public final class Sha1HMacKeyGenerator extends HMacKeyGenerator
{
	public Sha1HMacKeyGenerator()
	{
		// The 160-bit default gives a 20-byte key.
		super("HmacSHA1", 160);
	}
}
