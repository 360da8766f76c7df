package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the HMAC key generators: random keys, by default as long as the digest's output
 * (RFC 2104 recommends at least that length), of any size in whole bytes on request.
 */
abstract class HMacKeyGenerator extends KeyGeneratorSpi
{
	private final String algorithm;
	private int keyBytes;
	private SecureRandom random;

	HMacKeyGenerator(String algorithm, int defaultKeyBits)
	{
		this.algorithm = algorithm;
		// Converts bits to bytes; every default size given is a multiple of 8.
		this.keyBytes = defaultKeyBits / 8;
	}

	@Override
	protected void engineInit(SecureRandom random)
	{
		this.random = random;
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException("HMAC key generation takes no algorithm parameters");
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random)
	{
		// Whole bytes only: 100 bits is rejected, while 104 gives a 13-byte key.
		if (keysize <= 0 || keysize % 8 != 0)
			throw new InvalidParameterException("The HMAC key size must be a positive multiple of 8 bits; found: " + keysize);
		this.keyBytes = keysize / 8;
		this.random = random;
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		// If init gave no source, one SecureRandom is made on first use and kept for later keys.
		if (this.random == null)
			this.random = new SecureRandom();
		byte[] key = new byte[this.keyBytes];
		this.random.nextBytes(key);
		return new SecretKeySpec(key, this.algorithm);
	}
}
