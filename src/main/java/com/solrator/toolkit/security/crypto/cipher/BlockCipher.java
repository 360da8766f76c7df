package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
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

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base of the software implementations of the block ciphers (keys with format 'RAW'). A subclass
 * supplies the key check, the key schedule and the block function; this class adds the modes of
 * operation (the BlockMechanism classes), the paddings and the buffering of the Cipher API.
 * <p>
 * The subkeys are generated for one direction only: for decryption, unless the mode runs the
 * block function forwards in both directions (CFB, OFB, OpenPGP CFB, GCM). cryptBlock is the
 * block function under the current subkeys, used by the chaining modes; processBlock is the single
 * block of ECB.
 * <p>
 * Stream-like modes (CFB, OFB, OpenPGP CFB, GCM) take no padding; their last part is processed as
 * it stands. ECB and CBC pad with the padding set, and refuse a last partial block without one.
 */
abstract class BlockCipher extends CipherImpl
{
	private final int blockSize;
	private final String algorithmName;
	private static final byte[] EMPTY = new byte[0];

	private final CipherState cipherState = new CipherState();

	private BlockMechanism mechanism;
	/** Bytes per step of the mode: the block size, or the CFB/OFB segment size. */
	private int unitSize;
	/** Null for 'NoPadding'. */
	private PaddingMechanism padding;
	private SecureRandom random;
	private boolean initialized;
	private boolean decrypting;

	/** Input not yet processed: less than one unit, or up to one block when decrypting padded data. */
	private final byte[] buffer;
	private int buffered;

	/** GCM: additional authenticated data collected until the first text. */
	private ByteArrayOutputStream aad;
	/** GCM decryption: the ciphertext, held until doFinal has checked the tag. */
	private ByteArrayOutputStream held;

	BlockCipher(final int blockSize, final String algorithmName)
	{
		this.blockSize = blockSize;
		this.algorithmName = algorithmName;
		// One block is enough: units are never larger than a block.
		this.buffer = new byte[blockSize];
		// The defaults of the Cipher API: ECB with PKCS#5 padding.
		this.mechanism = new EcbBlockMechanism(this);
		this.unitSize = blockSize;
		this.padding = new Pkcs5PaddingMechanism();
	}

	// ---------------------------------------------------------------- implemented by the ciphers

	/**
	 * @return the key size in bits
	 * @exception InvalidKeyException if the cipher does not take keys of this size
	 */
	abstract int checkKeySize(byte[] key) throws InvalidKeyException;

	/** Converts the caller's parameters to the IvParameterSpec of the IV modes (see createParameterSpec). */
	abstract AlgorithmParameterSpec toIvSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;

	/** Computes the key schedule for encryption (true) or decryption. */
	abstract void generateSubKeys(boolean encrypt, byte[] key);

	abstract void cryptBlock(byte[] in, int inOffset, byte[] out, int outOffset);

	abstract void processBlock(byte[] in, int inOffset, byte[] out, int outOffset);

	/** Called by init when a mode that needs an IV gets none; decryption cannot make one up. */
	void checkParametersRequired() throws InvalidAlgorithmParameterException
	{
		// Encryption passes without an IV; decryption without one is refused.
		if (getCipherState().isDecryptMode())
			throw new InvalidAlgorithmParameterException("Algorithm parameters (an IV) are required during decryption; found: null");
	}

	AlgorithmParameterSpec decodeParameterSpec(final AlgorithmParameters params) throws InvalidAlgorithmParameterException
	{
		try {
			return params.getParameterSpec(IvParameterSpec.class);
		} catch (final InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException("The algorithm parameters cannot be converted to " + IvParameterSpec.class.getName(), e);
		}
	}

	/** @return the parameters (IV) in use as the toolkit provider's AlgorithmParameters of the cipher's name */
	@Override
	AlgorithmParameters engineGetParameters()
	{
		final AlgorithmParameterSpec spec = getCipherState().getParameterSpec();
		if (spec == null)
			return null;
		try {
			// GCM parameters are looked up under "GCM", all others under the cipher's name, so the
			// spec type matches. A missing name means the provider's registrations are incomplete.
			final AlgorithmParameters params = AlgorithmParameters.getInstance(this.mechanism instanceof GcmBlockMechanism ? "GCM" : this.algorithmName, "Entrust");
			params.init(spec);
			return params;
		} catch (final InvalidParameterSpecException e) {
			throw new EntrustLogicError(e);
		} catch (final NoSuchAlgorithmException e) {
			throw new EntrustProviderTamperedException("AlgorithmParameters", e);
		} catch (final NoSuchProviderException e) {
			throw new EntrustProviderMissingException();
		}
	}

	// ---------------------------------------------------------------- used by the modes

	@Override
	final int getBlockSize()
	{
		return this.blockSize;
	}

	final void encryptBlock(final byte[] in, final int inOffset, final byte[] out, final int outOffset)
	{
		cryptBlock(in, inOffset, out, outOffset);
	}

	/**
	 * Same call as encryptBlock: the direction lies in the subkeys chosen at init.
	 */
	final void decryptBlock(final byte[] in, final int inOffset, final byte[] out, final int outOffset)
	{
		cryptBlock(in, inOffset, out, outOffset);
	}

	final void encrypt(final byte[] in, final int inOffset, final byte[] out, final int outOffset)
	{
		processBlock(in, inOffset, out, outOffset);
	}

	final void decrypt(final byte[] in, final int inOffset, final byte[] out, final int outOffset)
	{
		processBlock(in, inOffset, out, outOffset);
	}

	final SecureRandom getRandom()
	{
		if (this.random == null)
			this.random = new SecureRandom();
		return this.random;
	}

	final CipherState getCipherState()
	{
		return this.cipherState;
	}

	/** @return the spec for an IV of one block */
	final AlgorithmParameterSpec createParameterSpec(final byte[] iv) throws InvalidAlgorithmParameterException
	{
		// Exactly one block, e.g. 16 bytes for a 16-byte block cipher.
		if (iv == null || iv.length != this.blockSize)
			throw new InvalidAlgorithmParameterException("The IV of the '" + this.algorithmName + "' cipher must be " + this.blockSize + " bytes long; found: " + (iv == null ? "null" : iv.length + " bytes"));
		return new IvParameterSpec(iv);
	}

	/** What the mode and direction of the last init are. */
	final class CipherState
	{
		boolean isDecryptMode()
		{
			return BlockCipher.this.decrypting;
		}

		/** @return the parameters in use, null before init and in modes without any */
		AlgorithmParameterSpec getParameterSpec()
		{
			return BlockCipher.this.initialized ? BlockCipher.this.mechanism.getParameterSpec() : null;
		}
	}

	// ---------------------------------------------------------------- CipherImpl

	@Override
	final void setMode(final String mode) throws NoSuchAlgorithmException
	{
		// GCM is offered only for 16-byte blocks. For other ciphers "GCM" ends in the
		// unsupported-mode error.
		final String upperMode = mode.toUpperCase();
		int unit = this.blockSize;
		final BlockMechanism newMechanism;
		if ("ECB".equals(upperMode))
			newMechanism = new EcbBlockMechanism(this);
		else if ("CBC".equals(upperMode))
			newMechanism = CbcBlockMechanism.forCipher(this);
		else if ("OPENPGPCFB".equals(upperMode))
			newMechanism = OpenPgpCfbBlockMechanism.create(this);
		else if ("GCM".equals(upperMode) && this.blockSize == 16)
			newMechanism = new GcmBlockMechanism(this);
		else if (upperMode.startsWith("CFB")) {
			// For CFB and OFB the unit becomes the segment size in bytes.
			unit = SymmetricBlockCipher.parseFeedbackSize(upperMode, "Cipher Feedback", this.blockSize);
			newMechanism = CfbBlockMechanism.forCipher(this, unit);
		} else if (upperMode.startsWith("OFB")) {
			unit = SymmetricBlockCipher.parseFeedbackSize(upperMode, "Output Feedback", this.blockSize);
			newMechanism = OfbBlockMechanism.create(this, unit);
		} else
			throw new NoSuchAlgorithmException("Unsupported mode of operation for the '" + this.algorithmName + "' symmetric cipher; found: '" + mode + "'");
		// Fields are set only after parsing succeeds, so a bad mode keeps the old one. A new mode
		// always needs a new init.
		this.mechanism = newMechanism;
		this.unitSize = unit;
		this.initialized = false;
	}

	@Override
	final void setPadding(final String padding) throws NoSuchPaddingException
	{
		// Locale.ROOT keeps the match independent of the default locale, e.g. Turkish, where 'i'
		// upper-cases differently.
		final String upperPadding = padding.toUpperCase(Locale.ROOT);
		if ("NOPADDING".equals(upperPadding))
			this.padding = null;
		else if ("PKCS5PADDING".equals(upperPadding))
			this.padding = new Pkcs5PaddingMechanism();
		else if ("ISO10126PADDING".equals(upperPadding))
			this.padding = new Iso10126PaddingMechanism();
		else if ("SP80083APADDING".equals(upperPadding) || "SP80038APADDING".equals(upperPadding))
			this.padding = new Sp80038aPaddingMechanism();
		else
			throw new NoSuchPaddingException("Unsupported padding type for the '" + this.algorithmName + "' symmetric cipher; found: '" + padding + "'");
	}

	@Override
	final byte[] getIv()
	{
		if (!this.initialized)
			return null;
		final byte[] iv = this.mechanism.getIv();
		// A copy, so callers cannot change the mode's IV.
		return iv == null ? null : iv.clone();
	}

	@Override
	final int getKeySize(final Key key) throws InvalidKeyException
	{
		final byte[] raw = key.getEncoded();
		if (raw == null)
			throw new InvalidKeyException("The key has no encoding");
		try {
			return checkKeySize(raw);
		} finally {
			// The raw key bytes are wiped even when the check fails.
			SecureUtils.wipe(raw);
		}
	}

	@Override
	final void init(final int opmode, final Key key, final SecureRandom random) throws InvalidKeyException
	{
		try {
			init(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (final InvalidAlgorithmParameterException e) {
			// This init may throw only InvalidKeyException, so a missing required IV is reported
			// as one.
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	@Override
	final void init(final int opmode, final Key key, final AlgorithmParameters params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec spec = null;
		if (params != null) {
			// GCM parameters are read as GCMParameterSpec, which carries the tag length; all
			// others as IvParameterSpec.
			if (this.mechanism instanceof GcmBlockMechanism)
				try {
					spec = params.getParameterSpec(GCMParameterSpec.class);
				} catch (final InvalidParameterSpecException e) {
					throw new InvalidAlgorithmParameterException("The algorithm parameters cannot be converted to " + GCMParameterSpec.class.getName(), e);
				}
			else
				spec = decodeParameterSpec(params);
		}
		init(opmode, key, spec, random);
	}

	@Override
	final void init(final int opmode, final Key key, final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		final byte[] raw = key.getEncoded();
		if (raw == null)
			throw new InvalidKeyException("The key has no encoding");
		// Cleared first, so a failure anywhere below leaves the cipher uninitialized.
		this.initialized = false;
		this.random = random;
		// Unwrap counts as decryption and wrap as encryption.
		this.decrypting = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
		try {
			checkKeySize(raw);
			AlgorithmParameterSpec spec = params;
			if (params == null) {
				if (this.mechanism.isChained())
					checkParametersRequired();
			} else if (this.mechanism.usesIv())
				spec = toIvSpec(params);
			// The encryption schedule serves encryption, and both directions of the feedback
			// modes.
			generateSubKeys(!this.decrypting || this.mechanism.isFeedback(), raw);
			this.mechanism.init(spec, !this.decrypting);
		} finally {
			SecureUtils.wipe(raw);
		}
		this.buffered = 0;
		// A fresh AAD collector for each init; it becomes null once text starts, closing the AAD.
		this.aad = new ByteArrayOutputStream();
		// Created for every decryption, but only GCM writes to it.
		this.held = this.decrypting ? new ByteArrayOutputStream() : null;
		this.initialized = true;
	}

	@Override
	final int getOutputSize(final int inputLen)
	{
		if (isGcm()) {
			final int tagLength = gcm().getTagLength();
			// GCM decryption yields the held bytes minus the tag, never below zero, e.g. 40 held
			// with a 16-byte tag gives 24. Encryption adds the tag.
			return this.decrypting ? Math.max(0, this.held.size() + inputLen - tagLength) : this.buffered + inputLen + tagLength;
		}
		final int total = this.buffered + inputLen;
		if (this.decrypting)
			return total;
		// Padded encryption always adds a block: with 16-byte blocks, 16 or 17 bytes give 32. Any
		// OpenPGP prefix not yet written is added. For decryption the input length is an upper
		// bound.
		return (usesPadding() ? (total / this.blockSize + 1) * this.blockSize : total) + pendingPrefix();
	}

	@Override
	final void updateAAD(final byte[] input, final int inputOffset, final int inputLen)
	{
		checkInitialized();
		if (!isGcm())
			throw new IllegalStateException("Additional authenticated data is only supported in GCM mode");
		// aad is null once text has begun.
		if (this.aad == null)
			throw new IllegalStateException("Additional authenticated data must be supplied before the text");
		this.aad.write(input, inputOffset, inputLen);
	}

	@Override
	final byte[] update(final byte[] input, final int inputOffset, final int inputLen)
	{
		checkInitialized();
		// Sized exactly, so the inner update cannot run short; a ShortBufferException there would
		// be a logic error.
		final byte[] output = new byte[updateOutputLength(inputLen)];
		try {
			update(input, inputOffset, inputLen, output, 0);
		} catch (final ShortBufferException e) {
			throw new EntrustLogicError(e);
		}
		return output;
	}

	@Override
	final int update(byte[] input, int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException
	{
		checkInitialized();
		if (input == null) {
			// Cipher.doFinal() without arguments passes no input array.
			input = EMPTY;
			inputOffset = 0;
		}
		if (output.length - outputOffset < updateOutputLength(inputLen))
			throw new ShortBufferException("The output buffer needs " + updateOutputLength(inputLen) + " bytes");
		if (input == output && inputLen > 0) {
			// Output may run ahead of the input (buffered bytes, the OpenPGP prefix), so the input
			// is read from a copy.
			input = copyOf(input, inputOffset, inputLen);
			inputOffset = 0;
		}
		if (isGcm()) {
			if (this.decrypting) {
				// GCM decryption releases nothing until doFinal has checked the tag.
				this.held.write(input, inputOffset, inputLen);
				return 0;
			}
			// The first text closes the AAD.
			finishAad();
		}
		int offset = inputOffset;
		int length = inputLen;
		int produced = 0;
		if (this.mechanism.getPendingLength() > 0 && !this.mechanism.needsFinal()) {
			if (this.decrypting) {
				// The OpenPGP prefix is taken in (possibly across calls) before any text.
				final int used = this.mechanism.doFinal(input, offset, length);
				offset += used;
				length -= used;
			} else {
				// Encryption writes the OpenPGP prefix ahead of the first text.
				this.mechanism.reset(output, outputOffset);
				produced = this.mechanism.getPendingLength();
			}
		}
		final int total = this.buffered + length;
		// Whole units that can be output now. Padded decryption keeps at least one byte back, so
		// the last block stays for doFinal. With 16-byte blocks and 32 bytes in, 16 go out and 16
		// stay buffered.
		final int ready = Math.max(0, total - (holdsBackBlock() ? 1 : 0)) / this.unitSize * this.unitSize;
		int done = 0;
		// Buffered bytes go first to keep the order. total >= unit here, so the input always holds
		// enough to fill the buffer.
		if (ready > 0 && this.buffered > 0) {
			final int fill = this.unitSize - this.buffered;
			System.arraycopy(input, offset, this.buffer, this.buffered, fill);
			processUnits(this.buffer, 0, this.unitSize, output, outputOffset + produced);
			offset += fill;
			length -= fill;
			done = this.unitSize;
			produced += this.unitSize;
			this.buffered = 0;
		}
		final int direct = ready - done;
		processUnits(input, offset, direct, output, outputOffset + produced);
		produced += direct;
		// What is left goes to the buffer: less than a unit, or up to one block when held back for
		// padding.
		System.arraycopy(input, offset + direct, this.buffer, this.buffered, length - direct);
		this.buffered += length - direct;
		return produced;
	}

	@Override
	final byte[] doFinal(byte[] input, final int inputOffset, final int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		checkInitialized();
		if (input == null)
			input = EMPTY;
		try {
			final byte[] result;
			if (isGcm())
				result = this.decrypting ? gcmDecryptFinal(input, inputOffset, inputLen) : gcmEncryptFinal(input, inputOffset, inputLen);
			else
				result = finish(input, inputOffset, inputLen);
			return result;
		} finally {
			// This runs on failure too, so after a bad padding or tag the cipher is ready for a
			// new message under the same key and IV.
			this.buffered = 0;
			SecureUtils.wipe(this.buffer);
			if (this.held != null)
				this.held.reset();
			// The next message starts from the IV again, as the first did.
			this.mechanism.copyIvToChain();
			this.mechanism.flush();
		}
	}

	@Override
	final int doFinal(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		checkInitialized();
		// Padded decryption knows its length only at the end; the others are checked before any
		// state changes.
		if (!this.decrypting && output.length - outputOffset < getOutputSize(inputLen))
			throw new ShortBufferException("The output buffer needs " + getOutputSize(inputLen) + " bytes");
		final byte[] result = doFinal(input, inputOffset, inputLen);
		if (output.length - outputOffset < result.length)
			throw new ShortBufferException("The output buffer needs " + result.length + " bytes");
		System.arraycopy(result, 0, output, outputOffset, result.length);
		// Wipes the intermediate copy of the output.
		SecureUtils.wipe(result);
		return result.length;
	}

	// ---------------------------------------------------------------- internals

	private void checkInitialized()
	{
		if (!this.initialized)
			throw new IllegalStateException("The '" + this.algorithmName + "' cipher has not been initialized");
	}

	private boolean usesPadding()
	{
		// Padding applies only to the blockwise modes; the stream-like modes ignore the padding
		// set.
		return this.padding != null && this.mechanism.isBlockwise();
	}

	/** Padded decryption keeps the last block back until doFinal, where the padding is removed. */
	private boolean holdsBackBlock()
	{
		return this.decrypting && usesPadding();
	}

	private boolean isGcm()
	{
		return this.mechanism instanceof GcmBlockMechanism;
	}

	private GcmBlockMechanism gcm()
	{
		return (GcmBlockMechanism) this.mechanism;
	}

	/** @return the length of the OpenPGP prefix still to be written (encryption) */
	private int pendingPrefix()
	{
		// Counted only for encryption, and only while the prefix is still unwritten.
		return this.mechanism.getPendingLength() > 0 && !this.mechanism.needsFinal() && !this.decrypting ? this.mechanism.getPendingLength() : 0;
	}

	private int updateOutputLength(final int inputLen)
	{
		if (isGcm() && this.decrypting)
			return 0;
		int length = inputLen;
		if (this.decrypting && this.mechanism.getPendingLength() > 0 && !this.mechanism.needsFinal())
			length = Math.max(0, length - (this.mechanism.getPendingLength() - this.mechanism.getUpdateOutputSize()));
		final int total = this.buffered + length;
		return pendingPrefix() + Math.max(0, total - (holdsBackBlock() ? 1 : 0)) / this.unitSize * this.unitSize;
	}

	/** Runs whole units (length a multiple of unitSize) through the mode. */
	private void processUnits(final byte[] in, final int inOffset, final int length, final byte[] out, final int outOffset)
	{
		for (int i = 0; i < length; i += this.unitSize)
			if (this.decrypting)
				this.mechanism.decryptBlock(in, inOffset + i, out, outOffset + i);
			else
				this.mechanism.encryptBlock(in, inOffset + i, out, outOffset + i);
	}

	/** The last call of ECB, CBC, CFB, OFB and OpenPGP CFB. */
	private byte[] finish(final byte[] input, final int inputOffset, final int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		// Two extra blocks cover the padding block and the block held back. The exact length is
		// copied out at the end.
		final byte[] out = new byte[updateOutputLength(inputLen) + this.blockSize * 2 + pendingPrefix()];
		int produced;
		try {
			produced = update(input, inputOffset, inputLen, out, 0);
		} catch (final ShortBufferException e) {
			throw new EntrustLogicError(e);
		}
		// A prefix still pending here means decryption got less than the whole prefix, or
		// encryption got no text.
		if (this.mechanism.getPendingLength() > 0 && !this.mechanism.needsFinal()) {
			if (this.decrypting)
				throw new IllegalBlockSizeException("The input is shorter than the OpenPGP CFB prefix");
			// An empty message still carries the prefix.
			this.mechanism.reset(out, produced);
			produced += this.mechanism.getPendingLength();
		}
		if (usesPadding()) {
			if (this.decrypting) {
				// The held block must be full. E.g. 20 bytes of ciphertext with 16-byte blocks
				// leaves 4 here; empty input leaves 0.
				if (this.buffered != this.blockSize)
					throw new IllegalBlockSizeException("The input length of padded decryption must be a multiple of " + this.blockSize + " bytes");
				this.mechanism.decryptBlock(this.buffer, 0, this.buffer, 0);
				final int length = this.padding.unpad(this.buffer);
				System.arraycopy(this.buffer, 0, out, produced, length);
				produced += length;
			} else {
				// Encryption keeps fewer than blockSize bytes buffered, so a block-aligned message
				// gets a whole block of padding.
				this.padding.pad(this.buffer, this.buffered);
				this.mechanism.encryptBlock(this.buffer, 0, out, produced);
				produced += this.blockSize;
			}
		} else if (this.buffered > 0) {
			// ECB and CBC without padding refuse a partial block. The stream-like modes process
			// the tail as it stands.
			if (this.mechanism.isBlockwise())
				throw new IllegalBlockSizeException("The input length must be a multiple of " + this.blockSize + " bytes when no padding is used");
			if (this.decrypting)
				this.mechanism.decryptBlocks(this.buffer, 0, out, produced, this.buffered);
			else
				this.mechanism.encryptBlocks(this.buffer, 0, out, produced, this.buffered);
			produced += this.buffered;
		}
		return copyOf(out, 0, produced);
	}

	/** Gives the collected additional authenticated data to GCM, once, before the first text. */
	private void finishAad()
	{
		if (this.aad == null)
			return;
		final byte[] data = this.aad.toByteArray();
		this.aad = null;
		// Whole 16-byte AAD blocks go first and the remainder, possibly empty, last. E.g. 20 bytes
		// are sent as one block, then 4.
		final int full = data.length / 16 * 16;
		for (int i = 0; i < full; i += 16)
			gcm().updateAad(data, i, 16);
		gcm().finishAad(data, full, data.length - full);
	}

	private byte[] gcmEncryptFinal(final byte[] input, final int inputOffset, final int inputLen)
	{
		final byte[] out = new byte[getOutputSize(inputLen)];
		int produced;
		try {
			produced = update(input, inputOffset, inputLen, out, 0);
		} catch (final ShortBufferException e) {
			throw new EntrustLogicError(e);
		}
		// Also called with nothing buffered: this is where the tag is made.
		gcm().encryptBlocks(this.buffer, 0, out, produced, this.buffered);
		produced += this.buffered;
		final byte[] tag = gcm().getTag();
		System.arraycopy(tag, 0, out, produced, tag.length);
		return out;
	}

	private byte[] gcmDecryptFinal(final byte[] input, final int inputOffset, final int inputLen) throws BadPaddingException
	{
		this.held.write(input, inputOffset, inputLen);
		final byte[] data = this.held.toByteArray();
		final int tagLength = gcm().getTagLength();
		// At least the tag is needed. An empty ciphertext with a full tag is valid.
		if (data.length < tagLength)
			throw new AEADBadTagException("The input is shorter than the authentication tag");
		final int textLength = data.length - tagLength;
		gcm().setTag(copyOf(data, textLength, tagLength));
		// The tag is set first, then the AAD is given to GCM before any text.
		finishAad();
		final byte[] out = new byte[textLength];
		final int full = textLength / 16 * 16;
		for (int i = 0; i < full; i += 16)
			gcm().decryptBlock(data, i, out, i);
		try {
			// Checks the tag; nothing is released if it fails.
			gcm().decryptBlocks(data, full, out, full, textLength - full);
		} catch (final BadPaddingException e) {
			// The plaintext computed so far is wiped before the failure is passed on.
			SecureUtils.wipe(out);
			throw e;
		}
		return out;
	}

	private static byte[] copyOf(final byte[] data, final int offset, final int length)
	{
		final byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		return copy;
	}
}
