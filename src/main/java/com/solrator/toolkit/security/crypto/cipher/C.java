package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidKeyException;

/**
 * AES (FIPS 197) for software keys, the implementation AesCipher names; 16-byte blocks and keys of
 * 128, 192 or 256 bits.
 */
final class C extends JdkBlockCipher
{
	C()
	{
		super(16, "AES");
	}

	@Override
	int checkKeySize(final byte[] key) throws InvalidKeyException
	{
		// Bits are counted from bytes, so a 24-byte key gives 192. A null key counts as 0 bits and
		// fails.
		final int bits = key == null ? 0 : key.length << 3;
		if (bits != 128 && bits != 192 && bits != 256)
			throw new InvalidKeyException("Invalid AES key size; supported key sizes - 128, 192 or 256 bits, found - " + bits + " bits");
		return bits;
	}
}
