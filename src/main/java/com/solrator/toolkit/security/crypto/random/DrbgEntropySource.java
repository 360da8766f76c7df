/*
 * Fills byte arrays from one static SHA-512 DRBG shared by all instances, serialising access by
 * locking it.
 */
package com.solrator.toolkit.security.crypto.random;

/**
 * Supplies entropy from a shared SHA-512 based DRBG.
 */
class DrbgEntropySource
	implements EntropySource
{
	private static DRBGusingSHA512 drbg =
		new DRBGusingSHA512(256, false, null, new SeedGenerator());

	public byte[] getEntropy(int len)
	{
		// At most 256 bytes per call; 257 throws.
		if (len > 256)
		{
			throw new SecurityException("Not enough entropy available");
		}
		synchronized (DrbgEntropySource.drbg)
		{
			byte[] b = new byte[len];
			DrbgEntropySource.drbg.generate(b, len, false, null, null);
			return b;
		}
	}
}
