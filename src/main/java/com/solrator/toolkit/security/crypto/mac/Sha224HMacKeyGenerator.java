package com.solrator.toolkit.security.crypto.mac;

/**
 * Generates HmacSHA224 keys, 224 bits long unless another size is asked for.
 */
public final class Sha224HMacKeyGenerator extends HMacKeyGenerator
{
	public Sha224HMacKeyGenerator()
	{
		// The 224-bit default gives a 28-byte key.
		super("HmacSHA224", 224);
	}
}
