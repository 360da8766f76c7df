package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.spec.AesKeyWrapParameterSpec;
import com.solrator.toolkit.util.SecureUtils;

import java.io.ByteArrayOutputStream;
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

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESWrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * AES key wrap (RFC 3394), the implementation AesKeyWrap names: encryption wraps the whole input
 * (a multiple of 8 bytes, at least 16) at doFinal, decryption unwraps it and checks the initial
 * value, by default eight 0xA6 bytes (see AesKeyWrapParameterSpec). The wrap itself is Bouncy
 * Castle's. Only software keys (format 'RAW') of 128, 192 or 256 bits are taken.
 */
final class x extends CipherImpl
{
	private final AESWrapEngine wrapEngine = new AESWrapEngine();
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	private boolean wrapping;
	private boolean initialized;

	x()
	{
	}

	@Override
	int getBlockSize()
	{
		return 8;
	}

	@Override
	int getOutputSize(int inputLen)
	{
		int total = this.input.size() + inputLen;
		// Wrapping adds one 8-byte block, so 16 key bytes become 24. Unwrapping removes it and
		// never goes below 0.
		return this.wrapping ? total + 8 : Math.max(0, total - 8);
	}

	@Override
	byte[] getIv()
	{
		// The initial value is not given out as an IV.
		return null;
	}

	@Override
	int getKeySize(Key key) throws InvalidKeyException
	{
		byte[] raw = rawKey(key);
		// Only the length is needed, so the bytes are wiped at once.
		SecureUtils.wipe(raw);
		return raw.length << 3;
	}

	@Override
	AlgorithmParameters engineGetParameters()
	{
		return null;
	}

	@Override
	void init(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		try {
			// Without parameters the default initial value applies. A parameter failure is
			// reported as a key failure because this overload only throws InvalidKeyException.
			init(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	@Override
	void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Only null passes, so the initial value can come only from an AesKeyWrapParameterSpec.
		if (params != null)
			throw new InvalidAlgorithmParameterException("AES key wrap takes no AlgorithmParameters; an " + AesKeyWrapParameterSpec.class.getName() + " may give the initial value");
		init(opmode, key, (AlgorithmParameterSpec) null, random);
	}

	@Override
	void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (params != null && !(params instanceof AesKeyWrapParameterSpec))
			throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed: [" + AesKeyWrapParameterSpec.class.getName() + "]");
		byte[] raw = rawKey(key);
		try {
			KeyParameter keyParameter = new KeyParameter(raw);
			// ENCRYPT_MODE and WRAP_MODE wrap; every other mode unwraps.
			this.wrapping = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
			this.wrapEngine.init(this.wrapping, params == null ? keyParameter : new ParametersWithIV(keyParameter, ((AesKeyWrapParameterSpec) params).getInitialValue()));
		} finally {
			// The key bytes are wiped even when init fails.
			SecureUtils.wipe(raw);
		}
		// Data collected under an earlier init is dropped.
		this.input.reset();
		this.initialized = true;
	}

	@Override
	void setMode(String mode) throws NoSuchAlgorithmException
	{
		throw new NoSuchAlgorithmException("A mode of operation is not applicable for a key wrap algorithm");
	}

	@Override
	void setPadding(String padding) throws NoSuchPaddingException
	{
		throw new NoSuchPaddingException("A padding mechanism is not applicable for a key wrap algorithm");
	}

	/** The data is wrapped as a whole, so update only collects it. */
	@Override
	int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	{
		checkInitialized();
		if (input != null)
			this.input.write(input, inputOffset, inputLen);
		// Nothing is output before doFinal.
		return 0;
	}

	@Override
	int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		checkInitialized();
		// This is checked before the new input is added, so a buffer that is too short leaves the
		// collected data in place for another try.
		if (output.length - outputOffset < getOutputSize(inputLen))
			throw new ShortBufferException("The output buffer needs " + getOutputSize(inputLen) + " bytes");
		if (input != null)
			this.input.write(input, inputOffset, inputLen);
		byte[] data = this.input.toByteArray();
		// The buffer is reset before the wrap, so the next use starts empty even if this one
		// fails.
		this.input.reset();
		try {
			byte[] result = this.wrapping ? this.wrapEngine.wrap(data, 0, data.length) : this.wrapEngine.unwrap(data, 0, data.length);
			System.arraycopy(result, 0, output, outputOffset, result.length);
			// The engine's result is wiped once it has been copied to output.
			SecureUtils.wipe(result);
			return result.length;
		} catch (DataLengthException e) {
			throw new IllegalBlockSizeException("AES key wrap takes a multiple of 8 bytes, at least 16 (24 to unwrap); found: " + data.length);
		} catch (InvalidCipherTextException e) {
			// A failed integrity check is reported as BadPaddingException, the exception doFinal
			// declares for it.
			throw new BadPaddingException("AES key unwrap failed: the initial value does not match");
		} finally {
			// The collected data is wiped on every path, including failures.
			SecureUtils.wipe(data);
		}
	}

	private void checkInitialized()
	{
		if (!this.initialized)
			throw new IllegalStateException("The AES key wrap cipher has not been initialized");
	}

	private static byte[] rawKey(Key key) throws InvalidKeyException
	{
		// A key that is not in RAW format, or that has no encoding, is refused.
		byte[] raw = "RAW".equalsIgnoreCase(key.getFormat()) ? key.getEncoded() : null;
		if (raw == null)
			throw new InvalidKeyException("This AES key wrap implementation only takes software keys (format 'RAW')");
		int bits = raw.length << 3;
		if (bits != 128 && bits != 192 && bits != 256) {
			// The bytes are wiped before the throw, since the caller never receives them.
			SecureUtils.wipe(raw);
			throw new InvalidKeyException("Invalid AES key size; supported key sizes - 128, 192 or 256 bits, found - " + bits + " bits");
		}
		return raw;
	}
}
