package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the software engines whose block function the JDK has (AES, DES, DESede): the block
 * function is the JDK's cipher of the same name in ECB mode without padding, always taken from
 * the JDK's own provider "SunJCE" so that a provider installed ahead of it is never used.
 */
abstract class JdkBlockCipher extends BlockCipher
{
	private final String algorithmName;
	private Cipher cipher;

	JdkBlockCipher(final int blockSize, final String algorithmName)
	{
		super(blockSize, algorithmName);
		this.algorithmName = algorithmName;
	}

	@Override
	AlgorithmParameterSpec toIvSpec(final AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		if (!(params instanceof IvParameterSpec))
			throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed: [" + IvParameterSpec.class.getName() + "]");
		// Only the IV bytes are passed on to createParameterSpec.
		return createParameterSpec(((IvParameterSpec) params).getIV());
	}

	@Override
	void generateSubKeys(final boolean encrypt, final byte[] key)
	{
		try {
			// A new JDK cipher for every key setup. Naming SunJCE means a provider ahead of it in
			// the list is never used.
			this.cipher = Cipher.getInstance(this.algorithmName + "/ECB/NoPadding", "SunJCE");
			// With ECB and no padding, an update of one block gives exactly that block's output,
			// with no state carried between calls.
			this.cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, this.algorithmName));
		} catch (final GeneralSecurityException e) {
			// The key size has been checked, and the JDK always has these ciphers.
			throw new EntrustLogicError("The JDK's '" + this.algorithmName + "' cipher is not available", e);
		}
	}

	@Override
	void cryptBlock(final byte[] in, final int inOffset, final byte[] out, final int outOffset)
	{
		try {
			// This processes exactly one block from inOffset. The output needs getBlockSize()
			// bytes from outOffset, or the ShortBufferException becomes an error.
			this.cipher.update(in, inOffset, getBlockSize(), out, outOffset);
		} catch (final ShortBufferException e) {
			throw new EntrustLogicError(e);
		}
	}

	@Override
	void processBlock(final byte[] in, final int inOffset, final byte[] out, final int outOffset)
	{
		// Encryption or decryption follows the mode the cipher was set up with, so this is the
		// same as cryptBlock.
		cryptBlock(in, inOffset, out, outOffset);
	}
}
