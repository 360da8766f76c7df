package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidKeyException;

/**
 * DES (FIPS 46-3) for software keys, the implementation DesCipher names; 8-byte blocks and 64-bit
 * keys (56 key bits and 8 parity bits).
 */
final class F extends JdkBlockCipher
{
	F()
	{
		super(8, "DES");
	}

	@Override
	int checkKeySize(final byte[] key) throws InvalidKeyException
	{
		// Parity bits are included, so only 8-byte keys pass. A 7-byte key gives 56 bits and
		// fails.
		final int bits = key == null ? 0 : key.length << 3;
		if (bits != 64)
			throw new InvalidKeyException("Invalid DES key size; supported key size - 64 bits, found - " + bits + " bits");
		return bits;
	}
}
