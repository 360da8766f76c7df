package com.solrator.toolkit.security.crypto.mac;

/**
 * Generates HmacMD5 keys, 128 bits long unless another size is asked for.
 */
public final class Md5HMacKeyGenerator extends HMacKeyGenerator
{
	public Md5HMacKeyGenerator()
	{
		// The 128-bit default gives a 16-byte key.
		super("HmacMD5", 128);
	}
}
