package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidKeyException;

/**
 * Triple DES (DESede, NIST SP 800-67) for software keys, the implementation TripleDesCipher names;
 * 8-byte blocks and three-key 192-bit keys (168 key bits and parity).
 */
final class H extends JdkBlockCipher
{
	H()
	{
		super(8, "DESede");
	}

	@Override
	int checkKeySize(final byte[] key) throws InvalidKeyException
	{
		// Bytes become bits: 24 bytes give 192. A null key counts as 0 bits.
		final int bits = key == null ? 0 : key.length << 3;
		if (bits != 192)
			throw new InvalidKeyException("Invalid DESede key size; supported key size - 192 bits, found - " + bits + " bits");
		return bits;
	}
}
