package com.solrator.toolkit.security.crypto.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * An implementation of a symmetric cipher as SymmetricBlockCipher drives it: one class serves
 * software keys (format 'RAW'), another the keys of a PKCS#11 device. Implementations are loaded
 * by name and need a no-argument constructor.
 */
abstract class CipherImpl
{
	abstract int getBlockSize();

	/**
	 * @return the number of output bytes the next update or doFinal with inputLen more bytes needs
	 *         at most
	 */
	abstract int getOutputSize(int inputLen);

	abstract byte[] getIv();

	/** @return the size in bits of the key, if this implementation accepts it */
	abstract int getKeySize(Key key) throws InvalidKeyException;

	abstract AlgorithmParameters engineGetParameters();

	abstract void init(int opmode, Key key, SecureRandom random) throws InvalidKeyException;

	abstract void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException;

	abstract void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException;

	abstract void setMode(String mode) throws NoSuchAlgorithmException;

	abstract void setPadding(String padding) throws NoSuchPaddingException;

	abstract int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException;

	abstract int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * Only implementations with additional authenticated data override this. Every other
	 * implementation refuses it.
	 */
	void updateAAD(byte[] input, int inputOffset, int inputLen)
	{
		throw new IllegalStateException("This cipher implementation does not support additional authenticated data");
	}

	byte[] update(byte[] input, int inputOffset, int inputLen)
	{
		// getOutputSize gives an upper bound, so the buffer is trimmed to the bytes actually
		// written.
		byte[] output = new byte[getOutputSize(inputLen)];
		try {
			return trim(output, update(input, inputOffset, inputLen, output, 0));
		} catch (ShortBufferException e) {
			// The buffer has the size getOutputSize asks for.
			throw new IllegalStateException(e);
		}
	}

	byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		// Padded decryption returns less than this buffer holds. For example, 32 bytes with
		// 16-byte blocks decrypt to between 17 and 31 bytes.
		byte[] output = new byte[getOutputSize(inputLen)];
		try {
			return trim(output, doFinal(input, inputOffset, inputLen, output, 0));
		} catch (ShortBufferException e) {
			// The buffer has the size getOutputSize asks for, so this is not expected.
			throw new IllegalStateException(e);
		}
	}

	/** Encrypts the encoded key as one message. */
	byte[] wrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		// Key.getEncoded returns null for a key with no encoding, and such a key cannot be wrapped
		// this way.
		byte[] encoded = key.getEncoded();
		if (encoded == null)
			throw new InvalidKeyException("The key to wrap has no encoding");
		try {
			return doFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
			// Bad padding arises only when decrypting. It is reported as an invalid key to fit the
			// wrap signature.
			throw new InvalidKeyException(e);
		}
	}

	/** Decrypts a key wrapped by {@link #wrap}; only secret keys can be unwrapped this way. */
	Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
	{
		if (wrappedKeyType != Cipher.SECRET_KEY)
			throw new InvalidKeyException("Only secret keys can be unwrapped by a symmetric cipher");
		try {
			// The decrypted bytes become the key material under the given algorithm name, without
			// any check against that name.
			return new SecretKeySpec(doFinal(wrappedKey, 0, wrappedKey.length), wrappedKeyAlgorithm);
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException(e);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e);
		}
	}

	private static byte[] trim(byte[] output, int length)
	{
		// Avoids a copy when the buffer was filled exactly.
		if (length == output.length)
			return output;
		byte[] result = new byte[length];
		System.arraycopy(output, 0, result, 0, length);
		return result;
	}
}
