package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * An abstract base class for the ANSI X9.31 Deterministic Random Bit Generator
 * (DRBG).
 * <p>
 * Each output block is produced from the Date/Time Vector (DT) and the seed
 * value (V) using the block cipher keyed with K:
 * <ol>
 * <li>Encrypt DT to obtain the intermediate value I.</li>
 * <li>Encrypt (I XOR V) to obtain the output block R.</li>
 * <li>Encrypt (R XOR I) to obtain the new seed value V.</li>
 * </ol>
 */
public abstract class X9_31
	extends FIPS140_2Compliant
{
	/**
	 * The class serial version UID.
	 */
	private static final long serialVersionUID = 0;

	/**
	 * A Boolean indicating whether a timestamp (i.e. the current system
	 * millisecond time) should be written into the Date/Time Vector before
	 * each block is generated.
	 */
	private boolean useTimestamp;

	/**
	 * The key.
	 */
	byte[] key;

	/**
	 * The Date/Time Vector (DT).
	 */
	byte[] timeVector;

	/**
	 * The cipher.
	 */
	Cipher cipher;

	/**
	 * The seed value (V), replaced after each generated block.
	 */
	byte[] intermediate;

	/**
	 * Constructs a new <code>X9_31</code> object.
	 *
	 * @param useTimestamp indicates whether a timestamp (i.e. the current
	 *                     system millisecond time) should be written into the
	 *                     Date/Time Vector
	 */
	X9_31(boolean useTimestamp)
	{
		this.useTimestamp = useTimestamp;
		// blockSize is already set here, because superclass field initializers run before this
		// constructor. getBlockSize must therefore not rely on subclass fields.
		this.timeVector = new byte[this.blockSize];
		this.intermediate = new byte[this.blockSize];
	}

	/**
	 * Generates a new block of random data.
	 *
	 * @return a new random data block
	 */
	@SuppressWarnings("all")
	final byte[] nextBlock()
	{
		// Get a timestamp value.
		byte[] dt = this.timeVector;
		if (this.useTimestamp)
		{
			long time = System.currentTimeMillis();
			// The millisecond time is written big-endian into the first 8 bytes of DT. This needs
			// a block of at least 8 bytes.
			dt[0] = (byte) (time >>> 56);
			dt[1] = (byte) (time >>> 48);
			dt[2] = (byte) (time >>> 40);
			dt[3] = (byte) (time >>> 32);
			dt[4] = (byte) (time >>> 24);
			dt[5] = (byte) (time >>> 16);
			dt[6] = (byte) (time >>> 8);
			dt[7] = (byte) time;
		}

		byte[] working = null;
		byte[] result;
		try
		{
			// I = E(DT). An ECB cipher without padding needs DT to be exactly one block.
			working = this.cipher.doFinal(dt);

			// The timestamp is no longer needed, so it is wiped.
			if (this.useTimestamp)
			{
				// dt is the timeVector field itself, so this zeroes the stored DT. The next call
				// writes a fresh timestamp.
				SecureUtils.wipe(dt);
			}
			this.xorInto(this.intermediate, working);
			result = this.cipher.doFinal(this.intermediate);
			// The old V is wiped now that R exists. It is replaced below.
			SecureUtils.wipe(this.intermediate);
			// working becomes I XOR R, and its encryption is the new V.
			this.xorInto(working, result);
			this.intermediate = this.cipher.doFinal(working);
		}
		catch (GeneralSecurityException gse)
		{
			// On an unrecoverable error, throw EntrustLogicError for the caller
			// to catch.
			throw new EntrustLogicError(gse);
		}
		finally
		{
			SecureUtils.wipe(working);
			dt = null;
		}
		return result;
	}

	/**
	 * XORs an existing block with the supplied block.
	 *
	 * @param block the existing block
	 * @param other the block to XOR into it
	 */
	void xorInto(byte[] block,byte[] other)
	{
		// Both arrays must hold at least blockSize bytes.
		for (int i=0;i < this.blockSize;++i)
		{
			block[i] ^= other[i];
		}
	}
}
