package com.solrator.toolkit.security.crypto.mac;

/**
 * Generates HmacSHA384 keys, 384 bits long unless another size is asked for.
 */
public final class Sha384HMacKeyGenerator extends HMacKeyGenerator
{
	public Sha384HMacKeyGenerator()
	{
		// The 384-bit default gives a 48-byte key.
		super("HmacSHA384", 384);
	}
}
