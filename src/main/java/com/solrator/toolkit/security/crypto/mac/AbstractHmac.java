package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * HMAC (RFC 2104, FIPS 198-1) over the message digest an algorithm identifier names: the key,
 * hashed first if it is longer than a block, is padded with zeros to the digest's block size and
 * XORed with the inner pad (0x36) and the outer pad (0x5C).
 */
abstract class AbstractHmac
	extends MacSpi
	implements Cloneable
{
	private final int blockSize;
	private MessageDigest digest;
	private byte[] innerPad;
	private byte[] outerPad;

	/**
	 * @param digestAlgorithm the message digest HMAC is built on
	 * @param blockSize the block size of the digest in bytes
	 */
	AbstractHmac(AlgorithmID digestAlgorithm, int blockSize)
	{
		this.blockSize = blockSize;
		try {
			this.digest = digestAlgorithm.getMessageDigestInstance();
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException("No provider implements the digest of the HMAC", e);
		}
	}

	@Override
	protected int engineGetMacLength()
	{
		return this.digest.getDigestLength();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		if (params != null)
			throw new InvalidAlgorithmParameterException("HMAC takes no algorithm parameters");
		if (key == null)
			throw new InvalidKeyException("The key cannot be null");
		byte[] secret = key.getEncoded();
		if (secret == null)
			throw new InvalidKeyException("HMAC needs a key with an encoding (format 'RAW')");
		// Only keys longer than a block are hashed; a key of exactly blockSize bytes is used as it
		// is. The hashed key is digest-length, e.g. 32 of 64 bytes for SHA-256.
		if (secret.length > this.blockSize) {
			this.digest.reset();
			byte[] hashed = this.digest.digest(secret);
			SecureUtils.wipe(secret);
			secret = hashed;
		}
		this.innerPad = new byte[this.blockSize];
		this.outerPad = new byte[this.blockSize];
		for (int i = 0; i < this.blockSize; i++) {
			// Bytes past the key stay zero, so an empty key gives pads of all 0x36 and all 0x5C.
			byte k = i < secret.length ? secret[i] : 0;
			this.innerPad[i] = (byte) (k ^ 0x36);
			this.outerPad[i] = (byte) (k ^ 0x5C);
		}
		SecureUtils.wipe(secret);
		// Starts the inner hash with the inner pad, so the updates feed straight into it.
		engineReset();
	}

	@Override
	protected void engineUpdate(byte input)
	{
		checkInitialized();
		this.digest.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		checkInitialized();
		this.digest.update(input, offset, len);
	}

	@Override
	protected byte[] engineDoFinal()
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		checkInitialized();
		// The inner hash already holds innerPad || message. digest() then leaves the digest empty
		// for the outer hash.
		byte[] inner = this.digest.digest();
		this.digest.update(this.outerPad);
		byte[] mac = this.digest.digest(inner);
		// Primes the inner hash again, so the same key serves the next message.
		engineReset();
		return mac;
	}

	@Override
	protected void engineReset()
	{
		this.digest.reset();
		if (this.innerPad != null)
			this.digest.update(this.innerPad);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		AbstractHmac copy = (AbstractHmac) super.clone();
		// The digest carries the running state and must be copied. Init replaces the pads and
		// nothing writes to them afterwards, so both objects can share them.
		copy.digest = (MessageDigest) this.digest.clone();
		return copy;
	}

	private void checkInitialized()
	{
		if (this.innerPad == null)
			throw new IllegalStateException("The HMAC has not been initialized");
	}
}
