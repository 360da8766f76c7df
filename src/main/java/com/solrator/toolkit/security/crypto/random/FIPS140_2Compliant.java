package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandomSpi;

/**
 * A base class for <code>SecureRandomSpi</code>/<code>SecureRandom</code>
 * implementations that are compliant with FIPS 140-2.
 */
public abstract class FIPS140_2Compliant
	extends SecureRandomSpi
{
	/**
	 * The class serial version UID.
	 */
	private static final long serialVersionUID = 0;

	/**
	 * The PRNG block size.
	 */
	final int blockSize = getBlockSize();

	/**
	 * The data buffer.
	 */
	private byte[] buffer;

	/**
	 * The current offset into <code>buffer</code>.
	 */
	private int offset;

	/**
	 * Constructs a new <code>FIPS140_2Compliant</code> object.
	 */
	FIPS140_2Compliant()
	{
	}

	/**
	 * Generates a user-specified number of random bytes.
	 *
	 * @param b an array into which the bytes are to be written
	 * @throws SecurityException if the PRNG is in an error state
	 */
	@Override
	@SuppressWarnings("all")
	protected final synchronized void engineNextBytes(byte[] b)
		throws SecurityException
	{

		// Check that the module is operational.
		SecurityEngine.assertCryptoOperationsAllowed();
		// A null array is ignored after the operational check.
		if (b == null)
		{
			return;
		}

		// Generate the first block of random data.
		if (this.buffer == null)
		{
			// The first block is never handed out. Offset is set to the end, so the loop at once
			// replaces it. That block then becomes the comparison partner for the continuous test.
			this.buffer = this.nextBlock();
			this.offset = this.blockSize;
		}

		// Copy bytes into the buffer provided until it is full.
		byte[] previous = null;
		int i = 0;
		int length = b.length;
		int spaceLeft = this.blockSize - this.offset;
		// Example with 8-byte blocks, offset 6 and a 5-byte request: 2 bytes come from the current
		// block, a new block is made, and 3 bytes come from it, leaving offset 3.
		while (length != 0)
		{
			// If we've exhausted the buffer, generate more data.
			if (spaceLeft <= 0)
			{
				// Back up the buffer so we can compare consecutive blocks of
				// random data.
				previous = this.buffer;

				// Generate the next block of random data.
				this.buffer = this.nextBlock();
				this.offset = 0;
				spaceLeft = this.blockSize;

				// Continuous random number generator test: Check the random
				// data to make sure its not the same as the previous block.
				if (SecurityEngine.isInFIPSMode() || SecurityEngine.getState() == 1)
				{
					// Two identical consecutive blocks put the module into an error state. Output
					// still completes for this call.
					if (CryptoUtils.isEqual(this.buffer, previous))
					{
						SecurityEngine.setErrorState("RNG Continuous Test Failed");
					}
				}
				// The finally wipes the replaced block before the loop goes on with the fresh one.
				try
				{
					continue;
				}
				finally
				{
					// Wipe the previous data.
					SecureUtils.wipe(previous);
					previous = null;
				}
			}
			// The request fits in what is left, so the buffer position advances and the loop ends.
			if (length <= spaceLeft)
			{
				CryptoUtils.arraycopy(this.buffer, this.offset, b, i, length);
				this.offset += length;
				length = 0;
			}
			else
			{
				// Take the rest of the block. spaceLeft then reaches 0, which forces a new block
				// on the next pass.
				CryptoUtils.arraycopy(this.buffer, this.offset, b, i, spaceLeft);
				i += spaceLeft;
				length -= spaceLeft;
				this.offset += spaceLeft;
				spaceLeft -= spaceLeft;
			}
		}
	}

	/**
	 * Generates an array of random bytes.
	 *
	 * @param length The number of bytes to generate.
	 * @return an array of random bytes
	 * @throws SecurityException if the PRNG is in an error state
	 */
	@Override
	@SuppressWarnings("all")
	protected final synchronized byte[] engineGenerateSeed(int length)
	{
		// Check that the module is operational.
		SecurityEngine.assertCryptoOperationsAllowed();
		// A length of 0 returns an empty array without calling the seed generator.
		if (length < 0)
		{
			throw new IllegalArgumentException("'numBytes' cannot be less than zero");
		}

		// Create an array and fill it with seed bytes.
		int offset = 0;
		byte[] b = null;
		byte[] seed = new byte[length];
		while (length > 0)
		{
			// Generate a block of random data.
			b = SeedGenerator.nextSeed();

			// Copy the seed bytes into the array.
			int block = b.length;
			// The last seed block is trimmed to what is still needed. Its surplus bytes are
			// dropped, not kept for later calls.
			if (block > length)
			{
				CryptoUtils.arraycopy(b, 0, seed, offset, length);
				length = 0;
			}
			else
			{
				CryptoUtils.arraycopy(b, 0, seed, offset, block);
				offset += block;
				length -= block;
			}
		}
		SecureUtils.wipe(b);

		return seed;
	}

	@Override
	protected abstract void engineSetSeed(byte[] seed);

	/**
	 * Generates a new block of random data.
	 *
	 * @return a new random data block
	 */
	abstract byte[] nextBlock();

	/**
	 * Returns the block size of the underlying pseudo random number generator.
	 *
	 * @return the block size
	 */
	abstract int getBlockSize();

	/**
	 * This is a FIPS-compliant pseudo random number generator and does not
	 * support serialization.
	 *
	 * @throws IOException if this method is invoked
	 */
	private final void writeObject(ObjectOutputStream stream)
		throws IOException
	{
		// Serializing would copy generator state out of the object, so both directions always
		// fail.
		throw new IOException("FIPS-compliant SecureRandom implementations do not support " +
				"serialization");
	}

	/**
	 * This is a FIPS-compliant pseudo random number generator and does not
	 * support serialization.
	 *
	 * @throws IOException if this method is invoked
	 */
	private final void readObject(ObjectInputStream stream)
		throws IOException
	{
		throw new IOException("FIPS-compliant SecureRandom implementations do not support " +
				"serialization");
	}
}
