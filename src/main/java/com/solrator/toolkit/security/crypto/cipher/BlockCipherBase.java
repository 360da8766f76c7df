package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.credentials.TokenSymmetricKey;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.SymmetricKeyType;
import com.solrator.toolkit.util.SecureUtils;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base of the implementations for keys stored on a PKCS#11 device (TokenSymmetricKey): the device
 * does the work, in ECB or CBC mode, with no padding or PKCS#5 padding, as the PKCS#11 mechanism
 * code of the subclass says. The whole message goes to the device in one operation at doFinal;
 * update only collects it.
 */
abstract class BlockCipherBase extends CipherImpl
{
	private final int blockSize;
	private final SymmetricKeyType keyType;

	/**
	 * Defaults used when setMode or setPadding is never called: ECB with PKCS#5 padding.
	 */
	BlockMode mode = BlockMode.ECB;
	PaddingScheme padding = PaddingScheme.PKCS5;
	/** The IV of CBC mode, null in ECB mode. */
	byte[] iv;

	private TokenSymmetricKey key;
	private boolean encrypting;
	/**
	 * Collects every byte from update and doFinal, because the device runs the whole message at
	 * once in doFinal.
	 */
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();

	BlockCipherBase(final int blockSize, final SymmetricKeyType keyType)
	{
		this.blockSize = blockSize;
		this.keyType = keyType;
	}

	/** @return the PKCS#11 mechanism (CKM_*) for the mode and padding set */
	abstract long getMechanismCode();

	@Override
	int getBlockSize()
	{
		return this.blockSize;
	}

	@Override
	int getOutputSize(final int inputLen)
	{
		// Bytes held from earlier update calls count too, since all of them are sent at doFinal.
		final int total = this.input.size() + inputLen;
		// PKCS#5 always adds 1 to blockSize bytes. With 16-byte blocks, 20 bytes need 32 and 32
		// bytes need 48.
		if (this.encrypting && this.padding == PaddingScheme.PKCS5)
			return (total / this.blockSize + 1) * this.blockSize;
		// Without added padding the output is at most the input. For padded decryption this is an
		// upper bound.
		return total;
	}

	@Override
	byte[] getIv()
	{
		// A copy, so a caller cannot change the IV that the next operation uses.
		return this.iv == null ? null : this.iv.clone();
	}

	@Override
	int getKeySize(final Key key) throws InvalidKeyException
	{
		return tokenKey(key).getKeyLength();
	}

	@Override
	AlgorithmParameters engineGetParameters()
	{
		// Without an IV there are no parameters to report.
		if (this.iv == null)
			return null;
		try {
			final AlgorithmParameters params = AlgorithmParameters.getInstance(this.keyType.getAlgorithm(), "Entrust");
			params.init(new IvParameterSpec(this.iv));
			return params;
		} catch (final NoSuchAlgorithmException e) {
			throw new EntrustProviderTamperedException("AlgorithmParameters", e);
		} catch (final NoSuchProviderException e) {
			throw new EntrustProviderMissingException();
		} catch (final InvalidParameterSpecException e) {
			throw new EntrustLogicError(e);
		}
	}

	@Override
	void setMode(final String mode) throws NoSuchAlgorithmException
	{
		final String upperMode = mode.toUpperCase();
		if ("ECB".equals(upperMode))
			this.mode = BlockMode.ECB;
		else if ("CBC".equals(upperMode))
			this.mode = BlockMode.CBC;
		else
			throw new NoSuchAlgorithmException("Keys on a PKCS#11 device are supported in the following modes: ['ECB', 'CBC']; found: '" + mode + "'");
	}

	@Override
	void setPadding(final String padding) throws NoSuchPaddingException
	{
		final String upperPadding = padding.toUpperCase(Locale.ROOT);
		if ("NOPADDING".equals(upperPadding))
			this.padding = PaddingScheme.None;
		else if ("PKCS5PADDING".equals(upperPadding))
			this.padding = PaddingScheme.PKCS5;
		else
			throw new NoSuchPaddingException("Keys on a PKCS#11 device are supported with the following paddings: ['NoPadding', 'PKCS5Padding']; found: '" + padding + "'");
	}

	@Override
	void init(final int opmode, final Key key, final SecureRandom random) throws InvalidKeyException
	{
		try {
			// With a null spec, CBC encryption makes its own IV. CBC decryption fails, and that
			// failure is reported as an invalid key.
			init(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (final InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	@Override
	void init(final int opmode, final Key key, final AlgorithmParameters params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec spec = null;
		if (params != null)
			try {
				// Only the IV is taken from the parameters.
				spec = params.getParameterSpec(IvParameterSpec.class);
			} catch (final InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException("The algorithm parameters cannot be converted to " + IvParameterSpec.class.getName(), e);
			}
		init(opmode, key, spec, random);
	}

	@Override
	void init(final int opmode, final Key key, final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		this.key = tokenKey(key);
		// Wrapping encrypts the encoded key, so WRAP_MODE counts as encrypting. Every other mode
		// decrypts.
		this.encrypting = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
		// Cleared first, so an IV from an earlier CBC init is not used after an ECB init.
		this.iv = null;
		if (this.mode == BlockMode.CBC) {
			if (params instanceof IvParameterSpec)
				this.iv = ((IvParameterSpec) params).getIV();
			else if (params != null)
				throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed: [" + IvParameterSpec.class.getName() + "]");
			else if (this.encrypting) {
				// Only encryption makes its own IV, blockSize random bytes. The caller reads it
				// back through getIv or engineGetParameters in order to decrypt later.
				this.iv = new byte[this.blockSize];
				(random == null ? new SecureRandom() : random).nextBytes(this.iv);
			} else
				throw new InvalidAlgorithmParameterException("Algorithm parameters (an IV) are required during decryption; found: null");
			// A supplied IV must match the block size, e.g. 16 bytes for 16-byte blocks.
			if (this.iv.length != this.blockSize)
				throw new InvalidAlgorithmParameterException("The IV must be " + this.blockSize + " bytes long; found: " + this.iv.length + " bytes");
		}
		// The mechanism is checked against the key here at init, before any data is collected.
		this.key.assertMechanismSupported(getMechanismCode());
		// Data left from an earlier, unfinished operation is dropped.
		this.input.reset();
	}

	@Override
	int update(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset)
	{
		checkInitialized();
		if (input != null)
			this.input.write(input, inputOffset, inputLen);
		// Nothing is output before doFinal.
		return 0;
	}

	@Override
	int doFinal(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		checkInitialized();
		if (input != null)
			this.input.write(input, inputOffset, inputLen);
		final byte[] data = this.input.toByteArray();
		// Cleared before the device call, so a failure still leaves the cipher ready for a new
		// message.
		this.input.reset();
		// Padded encryption takes any length. Decryption and unpadded encryption need whole
		// blocks, so 20 bytes with 16-byte blocks fail here.
		if (data.length % this.blockSize != 0 && (!this.encrypting || this.padding == PaddingScheme.None))
			throw new IllegalBlockSizeException("The input length must be a multiple of " + this.blockSize + " bytes; found: " + data.length);
		final long slotID = this.key.getSlotID();
		long session = 0L;
		JNIPKCS11 jnipkcs11 = null;
		try {
			jnipkcs11 = this.key.getPKCS11LibraryConnection().getJNIPKCS11();
			// The session is released in the finally block, on success and on failure.
			session = jnipkcs11.getTemporarySession(slotID);
			final byte[] result;
			if (this.encrypting) {
				// In ECB mode the IV passed is null.
				jnipkcs11.encryptInit(session, getMechanismCode(), this.iv, this.key.getObjectHandle());
				result = jnipkcs11.encrypt(session, data);
			} else {
				jnipkcs11.decryptInit(session, getMechanismCode(), this.iv, this.key.getObjectHandle());
				result = jnipkcs11.decrypt(session, data);
			}
			// The exact output length is only known from the device result, so the buffer is
			// checked after the operation.
			if (output.length - outputOffset < result.length)
				throw new ShortBufferException("The output buffer needs " + result.length + " bytes");
			System.arraycopy(result, 0, output, outputOffset, result.length);
			// The device result is wiped once it has been copied into the output.
			SecureUtils.wipe(result);
			return result.length;
		} catch (final UserFatalException e) {
			// A wrong padding is reported by the device as an error of the operation.
			if (!this.encrypting)
				throw new BadPaddingException("Decryption on the PKCS#11 device failed: " + e.getMessage());
			throw new RuntimeException("Encryption on the PKCS#11 device failed", e);
		} finally {
			SecureUtils.wipe(data);
			// If getTemporarySession throws, session is still 0 when it is released.
			if (jnipkcs11 != null)
				jnipkcs11.releaseTemporarySession(slotID, session);
		}
	}

	private void checkInitialized()
	{
		if (this.key == null)
			throw new IllegalStateException("The cipher has not been initialized");
	}

	private TokenSymmetricKey tokenKey(final Key key) throws InvalidKeyException
	{
		if (!(key instanceof TokenSymmetricKey))
			throw new InvalidKeyException("This implementation only operates with keys stored on a PKCS#11 device; found: " + key.getClass().getName());
		final TokenSymmetricKey tokenKey = (TokenSymmetricKey) key;
		// Each subclass serves one key type, and a device key of another type is refused.
		if (tokenKey.getKeyType() != this.keyType)
			throw new InvalidKeyException("The key on the PKCS#11 device is not a " + this.keyType.getAlgorithm() + " key; found: " + tokenKey.getAlgorithm());
		return tokenKey;
	}
}
