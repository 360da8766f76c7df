package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.spec.CAST128MacParameterSpec;
import com.solrator.toolkit.security.spec.MacParameterSpec;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Base of the MACs built on a block cipher (CBC-MAC as in FIPS 113 / ISO 9797-1 algorithm 1 with
 * zero padding, and CMAC as in NIST SP 800-38B), computed by Bouncy Castle. The MAC is a whole
 * block unless a MacParameterSpec or CAST128MacParameterSpec asks for fewer bits.
 */
abstract class BlockCipherMac extends MacSpi
{
	private final String algorithm;
	private final int[] keySizes;
	private final int blockSize;
	private Mac mac;

	/**
	 * @param keySizes the key sizes taken, in bytes; with two entries, the range from the first to
	 *        the second
	 */
	BlockCipherMac(String algorithm, int blockSize, int[] keySizes)
	{
		this.algorithm = algorithm;
		this.blockSize = blockSize;
		this.keySizes = keySizes;
	}

	/** @return the MAC of the cipher, macBits long */
	abstract Mac createMac(int macBits);

	@Override
	protected int engineGetMacLength()
	{
		// Before init, the length reported is a whole block.
		return this.mac == null ? this.blockSize : this.mac.getMacSize();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		int macBits = this.blockSize * 8;
		if (params instanceof MacParameterSpec)
			macBits = ((MacParameterSpec) params).getLength();
		else if (params instanceof CAST128MacParameterSpec)
			macBits = ((CAST128MacParameterSpec) params).getMacLength();
		else if (params != null)
			throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed: [" + MacParameterSpec.class.getName() + ", " + CAST128MacParameterSpec.class.getName() + "]");
		// The MAC runs from 8 bits up to one block, in whole bytes: for an 8-byte block, 8 to 64
		// bits.
		if (macBits <= 0 || macBits > this.blockSize * 8 || macBits % 8 != 0)
			throw new InvalidAlgorithmParameterException("The MAC length must be a multiple of 8 bits from 8 to " + this.blockSize * 8 + "; found: " + macBits);
		byte[] raw = key == null ? null : key.getEncoded();
		if (raw == null)
			throw new InvalidKeyException("The " + this.algorithm + " MAC needs a key with an encoding (format 'RAW')");
		try {
			boolean accepted = false;
			// Exactly two entries mean an inclusive range; any other count is a list of exact
			// sizes. A cipher with just two discrete sizes cannot be described this way.
			if (this.keySizes.length == 2)
				accepted = raw.length >= this.keySizes[0] && raw.length <= this.keySizes[1];
			else
				for (int i = 0; i < this.keySizes.length; i++)
					accepted |= raw.length == this.keySizes[i];
			if (!accepted)
				throw new InvalidKeyException("Invalid " + this.algorithm + " key size for the MAC; found: " + (raw.length * 8) + " bits");
			// The new MAC replaces the old one only after init succeeds, so a rejected key leaves
			// any previous setup in place.
			Mac newMac = createMac(macBits);
			newMac.init(new KeyParameter(raw));
			this.mac = newMac;
		} finally {
			// Runs on every path, including a rejected key size.
			SecureUtils.wipe(raw);
		}
	}

	@Override
	protected void engineUpdate(byte input)
	{
		checkInitialized();
		this.mac.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		checkInitialized();
		this.mac.update(input, offset, len);
	}

	@Override
	protected byte[] engineDoFinal()
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		checkInitialized();
		byte[] result = new byte[this.mac.getMacSize()];
		// In Bouncy Castle, doFinal leaves the MAC reset, ready for the next message under the
		// same key.
		this.mac.doFinal(result, 0);
		return result;
	}

	@Override
	protected void engineReset()
	{
		if (this.mac != null)
			this.mac.reset();
	}

	private void checkInitialized()
	{
		if (this.mac == null)
			throw new IllegalStateException("The " + this.algorithm + " MAC has not been initialized");
	}
}
