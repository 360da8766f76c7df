/*
 * Adapts the JCE cipher SPI to an implementation object that is created lazily. Mode and padding
 * strings are only validated and stored until an init call or a key-size query passes a key to
 * checkKey. That method loads the matching implementation class and replays the stored mode and
 * padding into it. Every entry point first calls SecurityEngine.assertCryptoOperationsAllowed and
 * then forwards to the implementation, so data, key-wrap and output-size calls rely on an earlier
 * init. Before an init, the block size falls back to the constructor value, and the IV and
 * parameters come back null.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AccessController;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/*
 Base class for the toolkit's symmetric block ciphers. The actual work is delegated to an implementation
 class that is chosen from the type of key: software-based keys (format 'RAW') or PKCS#11 token keys.
*/
        public abstract class SymmetricBlockCipher extends CipherSpi
{
	/**
	 * Block size in bytes (8 for TripleDesCipher); it is reported before any implementation exists
	 * and bounds feedback sizes.
	 */
	private int blockSize = 0;
	/**
	 * Created in checkKey and replaced only when a key needs a different implementation class; it
	 * stays null until the first init or key-size call.
	 */
	private CipherImpl engine = null;
	private String algorithmName = null;	// E.g. "DESede".
	/**
	 * Fully qualified class names loaded for RAW-format keys and for token keys; a null name makes
	 * that kind of key unusable.
	 */
	private String softwareImplClass = null;
	private String tokenImplClass = null;
	String mode = null;		// Mode as given to 'engineSetMode()'.
	String padding = null;	// Padding as given to 'engineSetPadding()'.

	SymmetricBlockCipher(final int blockSize, final String algorithmName, final String softwareImplClass, final String tokenImplClass)
	{
		this.blockSize = blockSize;
		this.algorithmName = algorithmName;
		this.softwareImplClass = softwareImplClass;
		this.tokenImplClass = tokenImplClass;
	}

    /**
     * Matching ignores case, but the mode is stored as given; CFB and OFB forms are checked by
     * parseFeedbackSize, and every rejection is rethrown with the algorithm name and the given
     * mode.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		final String upperMode = mode.toUpperCase();

        try {
            if ("ECB".equals(upperMode) || "CBC".equals(upperMode) || "OPENPGPCFB".equals(upperMode))
                    ;	// Currently valid modes
            else if (upperMode == null)
                    mode = "ECB";
            else if (upperMode.startsWith("CFB"))
                    parseFeedbackSize(upperMode, "Cipher Feedback", this.blockSize);
            else if (upperMode.startsWith("OFB"))
                    parseFeedbackSize(upperMode, "Output Feedback", this.blockSize);
            else
                    throw new NoSuchAlgorithmException("supported: ['ECB', 'CBC', 'CFB', 'CFB<size>', 'OFB', 'OFB<size>', 'OpenPGPCFB']");
        } catch (final NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("Unsupported mode of operation for the '" + this.algorithmName + "' symmetric cipher; found: '" + mode + "'", e);
        }
        this.mode = mode;
	}

	/**
	 * Splits e.g. 'CFB64' into the prefix 'CFB' and '64' bits, requires a multiple of 8, converts
	 * the value to bytes and accepts 1 to blockSize; with blockSize 8, 'CFB64' returns 8, 'CFB12'
	 * fails the multiple test, 'CFB128' gives 16 and fails the range, and a bare 'CFB' returns 8.
	 */
	static int parseFeedbackSize(final String feedbackMode, final String feedbackName, final int blockSize) throws NoSuchAlgorithmException {
		int feedbackSize = 0;
		String modePrefix = feedbackMode;
		String feedbackSizeStr = null;
		// A bare three-letter mode yields an empty size string and shorter strings yield none;
		// both take the block-size default below.
		if (feedbackMode != null && feedbackMode.length() > 2) {
			modePrefix = feedbackMode.substring(0, 3);
			feedbackSizeStr = feedbackMode.substring(3);
		}
		if (feedbackSizeStr != null && feedbackSizeStr.length() != 0) {
			String reasonWhySizeIsInvalid = null;
			try {
				feedbackSize = Integer.parseInt(feedbackSizeStr);
			} catch (final NumberFormatException e) {
				reasonWhySizeIsInvalid = "an integer";
			}
			if (reasonWhySizeIsInvalid == null && (feedbackSize % 8) != 0) {
				reasonWhySizeIsInvalid = "a multiple of 8 (minimum feedback unit is 8 bits)";
			}
			if (reasonWhySizeIsInvalid == null) {
			    feedbackSize /= 8;
			    // The range is inclusive of blockSize; negative values such as '-8' pass the
			    // multiple-of-8 test and are caught here.
			    if (feedbackSize <= 0 || feedbackSize > blockSize) {
			        reasonWhySizeIsInvalid = "greater than zero and less than the cipher block size (" + blockSize + ")";
			    }
			}
			if (reasonWhySizeIsInvalid != null) {
				throw new NoSuchAlgorithmException("For " + feedbackName + " mode ('" + modePrefix + "<size>') the feedback size ('<size>') must be " + reasonWhySizeIsInvalid);
			}
		} else {
			feedbackSize = blockSize;// <size> is optional; defaults to the block size
		}
		return feedbackSize;
	}

    /**
     * Case is folded with Locale.ROOT only for the comparison; the original spelling is what gets
     * stored and later replayed by checkKey.
     */
    @Override
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException
	{
		final String upperPadding = padding.toUpperCase(Locale.ROOT);
        if ("NOPADDING".equals(upperPadding)
                || "PKCS5PADDING".equals(upperPadding)
                || "ISO10126PADDING".equals(upperPadding)
                || "SP80083APADDING".equals(upperPadding))
                    ;	// currently valid paddings
        else
                throw new NoSuchPaddingException("Unsupported padding type for the '" + this.algorithmName + "/" + this.mode + "' symmetric cipher; found: '" + padding + "'; supported: " +
                    "['ISO10126Padding', 'NoPadding', 'PKCS5Padding', 'Sp80083aPadding']");
        this.padding = padding;
	}

    @Override
    protected final int engineGetBlockSize()
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		// Until a key has been seen, the constructor's block size is reported.
		return this.engine == null ? this.blockSize : this.engine.getBlockSize();
	}

    @Override
    protected final int engineGetOutputSize(final int inputLen)
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		if (inputLen < 0)
			throw new IllegalArgumentException("'inputLen' cannot be a negative number");
		return this.engine.getOutputSize(inputLen);
	}

    @Override
    protected final byte[] engineGetIV()
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		return this.engine == null ? null : this.engine.getIv();
	}

    @Override
    protected final int engineGetKeySize(final Key key) throws InvalidKeyException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		// Because the key goes through checkKey, a key-size query can itself create or swap the
		// implementation.
		checkKey(key);
		return this.engine.getKeySize(key);
	}

    @Override
    protected final AlgorithmParameters engineGetParameters()
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		return this.engine == null ? null : this.engine.engineGetParameters();
	}

    @Override
    protected final void engineInit(final int opmode, final Key key, final SecureRandom random) throws InvalidKeyException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		checkKey(key);
		this.engine.init(opmode, key, random);
	}

    @Override
    protected final void engineInit(final int opmode, final Key key, final AlgorithmParameters params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		checkKey(key);
		this.engine.init(opmode, key, params, random);
	}

    @Override
    protected final void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		checkKey(key);
		this.engine.init(opmode, key, params, random);
	}

    /**
     * RAW format is tested first; otherwise the key's runtime class name must equal the token key
     * class name exactly, so a subclass of it is rejected.
     */
    private void checkKey(final Key key) throws InvalidKeyException
	{
		if (key == null)
			throw new InvalidKeyException("The key cannot be null");
		// Decide which implementation class to use, based on the type of key (software-based or token-based) that has been passed in.
		final String newImplClass;
		// A missing software class is raised as an internal logic error, while a missing token
		// class is raised as an InvalidKeyException for the caller.
		if ("RAW".equalsIgnoreCase(key.getFormat()))
			if (this.softwareImplClass == null)
				throw new EntrustLogicError("No symmetric cipher implementation found for software-based keys");
			else
				newImplClass = this.softwareImplClass;
		else if ("com.solrator.toolkit.credentials.TokenSymmetricKey".equals(key.getClass().getName()))
			if (this.tokenImplClass == null)
				throw new InvalidKeyException("Keys that are stored on a PKCS#11 device are not supported by this symmetric cipher algorithm");
			else
				newImplClass = this.tokenImplClass;
		else
			throw new InvalidKeyException("Unsupported key; only the following key types/formats are supported: [Software-based (keys with format 'RAW')" + (this.tokenImplClass == null ? "" : ", PKCS11-based (keys of type TokenSymmetricKey)") + "]");
		// Only create a new implementation instance if the current one is not of the class required for this key.
		if (this.engine == null || !this.engine.getClass().getName().equals(newImplClass))
		{
			// Any exception from the privileged load is wrapped in a RuntimeException that names
			// the class.
			try {
				// Instantiate the implementation class in a privileged block.
				this.engine = AccessController.doPrivileged(new CipherImplLoader(this, newImplClass));
			} catch (final Exception e) {
				throw new RuntimeException("Internal error: Unable to instantate an instance of the symmetric cipher algorithm implementation '" + newImplClass + "'", e);
			}
			// Pass any previously set mode and padding on to the new implementation.
			if (this.mode != null)
				try {
					// If the new implementation refuses the stored mode or padding, the failure is
					// reported as a key that cannot be used with them.
					this.engine.setMode(this.mode);
				} catch (final NoSuchAlgorithmException e) {
					throw new InvalidKeyException("The given key cannot be used with cipher mode '" + this.mode + "'", e);
				}
			if (this.padding != null)
				try {
					this.engine.setPadding(this.padding);
				} catch (final NoSuchPaddingException e) {
					throw new InvalidKeyException("The given key cannot be used with padding type '" + this.padding + "'" + (this.mode == null ? "" : (" in mode '" + this.mode + "'")), e);
				}
		}
	}

    @Override
    protected final byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLen)
	{
		SecurityEngine.assertCryptoOperationsAllowed(); 
		return this.engine.update(input, inputOffset, inputLen);
	}

    @Override
    protected final int engineUpdate(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException
	{
		SecurityEngine.assertCryptoOperationsAllowed(); 
		return this.engine.update(input, inputOffset, inputLen, output, outputOffset);
	}

    @Override
    protected final void engineUpdateAAD(final byte[] input, final int inputOffset, final int inputLen)
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		// The stored mode is compared exactly, so only the spelling 'GCM' is forwarded; any other
		// mode raises IllegalStateException.
		if ("GCM".equals(this.mode))
			this.engine.updateAAD(input, inputOffset, inputLen);
		else
			throw new IllegalStateException("This method is only supported in GCM mode");
	}

    @Override
    protected final byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		return this.engine.doFinal(input, inputOffset, inputLen);
	}

    @Override
    protected final int engineDoFinal(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		return this.engine.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

    @Override
    protected final byte[] engineWrap(final Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		if (key == null)
			throw new IllegalArgumentException("'key' cannot be null");
		return this.engine.wrap(key);
	}

    @Override
    protected final Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		if (wrappedKey == null)
			throw new IllegalArgumentException("'wrappedKey' cannot be null");
		if (wrappedKeyAlgorithm == null)
			throw new IllegalArgumentException("'wrappedKeyAlgorithm' cannot be null");
		return this.engine.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
	}
}
