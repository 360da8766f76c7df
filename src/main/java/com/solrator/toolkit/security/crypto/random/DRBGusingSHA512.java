package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Hash_DRBG of NIST SP 800-90A (section 10.1.1) with SHA-512: the providers' default
 * <code>SecureRandom</code>.
 * <p>
 * The state is the value V and the constant C, each seedlen = 888 bits (111 bytes) long. A new
 * instance takes its entropy from the shared generator of {@link DrbgEntropySource}, which in turn
 * is seeded by the {@link SeedGenerator}; every instance is therefore seeded apart from the others.
 */
public final class DRBGusingSHA512
	extends FIPS140_2Compliant
{
	private static final long serialVersionUID = 0;

	/** seedlen of SHA-512, in bytes. */
	private static final int SEED_LENGTH = 111;

	/** The SHA-512 output length, in bytes. */
	private static final int OUT_LENGTH = 64;

	/** The largest request: 2^19 bits. */
	private static final int MAX_REQUEST = 1 << 16;

	/** Requests between two reseeds. */
	private static final int RESEED_INTERVAL = 1 << 24;

	/** The status both halves of the state show while the generator is instantiated. */
	private static final char INSTANTIATED = '\f';

	private final int strength;
	private final boolean predictionResistance;
	private final DRBGState state;
	private final MessageDigest digest;

	/**
	 * Builds a generator of 256-bit strength without prediction resistance.
	 */
	public DRBGusingSHA512()
	{
		this(256, false, null, new DrbgEntropySource());
	}

	/**
	 * Builds and instantiates a generator.
	 *
	 * @param strength the security strength in bits, at most 256
	 * @param predictionResistance whether every request reseeds from the entropy source
	 * @param personalizationString the personalization string, at most 111 bytes, or null
	 * @param entropySource the source of the entropy input
	 * @throws IllegalArgumentException if the strength or the personalization string is too large
	 * @throws SecurityException if the entropy source fails
	 */
	public DRBGusingSHA512(int strength, boolean predictionResistance,
			byte[] personalizationString, EntropySource entropySource)
	{
		if (strength <= 0 || strength > 256)
		{
			throw new IllegalArgumentException("The security strength must be between 1 and 256 bits");
		}
		// A null personalization string counts as length 0.
		if (lengthOf(personalizationString) > SEED_LENGTH)
		{
			throw new IllegalArgumentException("The personalization string must not exceed "
					+ SEED_LENGTH + " bytes");
		}
		this.strength = strength;
		this.predictionResistance = predictionResistance;
		try
		{
			this.digest = SecureUtils.getMessageDigest("SHA-512");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new EntrustLogicError(e);
		}
		this.state = new DRBGState(this);
		this.state.entropySource = entropySource;

		// Entropy input and nonce together: one and a half times the strength.
		byte[] entropy = entropySource.getEntropy((strength * 3 / 2 + 7) / 8);
		// The entropy read above is (strength * 3 / 2 + 7) / 8 bytes: 48 for strength 256, 21 for
		// strength 112.
		SeedData seed = new SeedData(this, predictionResistance, System.currentTimeMillis(),
				entropy, personalizationString);
		SecureUtils.wipe(entropy);
		instantiate(seed);
	}

	/**
	 * Returns the length of an optional input: 0 for null.
	 */
	static int lengthOf(byte[] input)
	{
		return input == null ? 0 : input.length;
	}

	/**
	 * Generates random bytes.
	 *
	 * @param output the array to fill from index 0
	 * @param length the number of bytes, at most 65536
	 * @param predictionResistance whether to reseed from the entropy source first
	 * @param additionalInput additional input, or null
	 * @param entropyInput the entropy input for that reseed, or null to take it from the entropy
	 *                     source
	 * @throws SecurityException if the module or the generator is not operational
	 */
	public void generate(byte[] output, int length, boolean predictionResistance,
			byte[] additionalInput, byte[] entropyInput)
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		// A request may be up to 65536 bytes and no more than output holds. A zero length still
		// updates the state.
		if (length < 0 || length > MAX_REQUEST || length > output.length)
		{
			throw new IllegalArgumentException("Invalid request length: " + length);
		}
		synchronized (this.state)
		{
			if (this.state.getStatus() != 0)
			{
				throw new SecurityException("The DRBG is not instantiated");
			}
			// reseedCounter is 1 after each seed and grows by one per request, so request 2^24 + 1
			// reseeds first.
			if (predictionResistance || this.predictionResistance
					|| this.state.reseedCounter > RESEED_INTERVAL)
			{
				reseed(entropyInput, additionalInput);
				// The additional input went into the reseed.
				additionalInput = null;
			}
			// v is the state's own array, so the additions below change V in place.
			byte[] v = this.state.value;
			if (lengthOf(additionalInput) > 0)
			{
				byte[] w = hash(new byte[] {2}, v, additionalInput);
				add(v, w);
				SecureUtils.wipe(w);
			}

			// Hashgen: hash successive values of data = V, V + 1, ...
			byte[] data = v.clone();
			int offset = 0;
			// Each hash gives 64 bytes: a 100-byte request hashes data = V and V + 1, keeping 36
			// bytes of the second.
			while (offset < length)
			{
				byte[] block = hash(data);
				int n = Math.min(OUT_LENGTH, length - offset);
				System.arraycopy(block, 0, output, offset, n);
				SecureUtils.wipe(block);
				offset += n;
				// data wraps modulo 2^888, like V.
				add(data, 1);
			}
			SecureUtils.wipe(data);

			// H is taken from V before the additions change it. The new V is V + H + C +
			// reseedCounter, all modulo 2^888.
			byte[] h = hash(new byte[] {3}, v);
			add(v, h);
			add(v, this.state.key);
			add(v, this.state.reseedCounter);
			SecureUtils.wipe(h);
			this.state.reseedCounter++;
			this.state.bytesGenerated += length;
		}
	}

	@Override
	protected synchronized void engineSetSeed(byte[] seed)
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		// A null or empty seed leaves the state unchanged and triggers no reseed.
		if (lengthOf(seed) == 0)
		{
			return;
		}
		// The caller's seed is additional input to a reseed with fresh entropy.
		synchronized (this.state)
		{
			reseed(null, seed);
		}
	}

	@Override
	byte[] nextBlock()
	{
		byte[] block = new byte[OUT_LENGTH];
		// Every block is a separate request and counts toward the reseed interval.
		generate(block, OUT_LENGTH, false, null, null);
		return block;
	}

	@Override
	int getBlockSize()
	{
		return OUT_LENGTH;
	}

	/**
	 * Instantiate: V = Hash_df(entropy || nonce || personalization), C = Hash_df(0x00 || V).
	 */
	private void instantiate(SeedData seed)
	{
		synchronized (this.state)
		{
			this.state.reset();
			// The nonce is the timestamp as 8 big-endian bytes.
			byte[] nonce = new byte[] {(byte) (seed.timestamp >>> 56), (byte) (seed.timestamp >>> 48),
					(byte) (seed.timestamp >>> 40), (byte) (seed.timestamp >>> 32),
					(byte) (seed.timestamp >>> 24), (byte) (seed.timestamp >>> 16),
					(byte) (seed.timestamp >>> 8), (byte) seed.timestamp};
			byte[] v = hashDf(seed.entropy, nonce, seed.personalization);
			SecureUtils.wipe(seed.entropy);
			setState(v);
			this.state.statusHigh = INSTANTIATED;
			this.state.statusLow = INSTANTIATED;
		}
	}

	/**
	 * Reseed: V = Hash_df(0x01 || V || entropy || additional input), C = Hash_df(0x00 || V).
	 */
	private void reseed(byte[] entropyInput, byte[] additionalInput)
	{
		// A reseed reads strength bits of entropy, e.g. 32 bytes for strength 256. Entropy the
		// caller passes is used as given and is not wiped.
		byte[] entropy = entropyInput != null ? entropyInput
				: this.state.entropySource.getEntropy((this.strength + 7) / 8);
		byte[] v = hashDf(new byte[] {1}, this.state.value, entropy,
				additionalInput == null ? new byte[0] : additionalInput);
		if (entropyInput == null)
		{
			SecureUtils.wipe(entropy);
		}
		setState(v);
		this.state.reseeded = true;
	}

	private void setState(byte[] v)
	{
		// state.value and state.key are overwritten in place, so they keep their arrays.
		System.arraycopy(v, 0, this.state.value, 0, SEED_LENGTH);
		SecureUtils.wipe(v);
		byte[] c = hashDf(new byte[] {0}, this.state.value);
		System.arraycopy(c, 0, this.state.key, 0, SEED_LENGTH);
		SecureUtils.wipe(c);
		// Every instantiate and reseed restarts the count toward RESEED_INTERVAL.
		this.state.reseedCounter = 1;
	}

	private byte[] hash(byte[]... parts)
	{
		// digest() resets the digest, so each call hashes only its own parts.
		for (int i = 0; i < parts.length; i++)
		{
			this.digest.update(parts[i]);
		}
		return this.digest.digest();
	}

	/**
	 * Hash_df: the leftmost seedlen bits of Hash(1 || 888 || input) || Hash(2 || 888 || input).
	 */
	private byte[] hashDf(byte[]... input)
	{
		byte[] result = new byte[SEED_LENGTH];
		int bits = SEED_LENGTH * 8;
		// 888 bits is 0x378. header[0] is replaced by the counter on each pass.
		byte[] header = new byte[] {0, (byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8),
				(byte) bits};
		// Two passes: 64 bytes from counter 1, then the first 47 bytes from counter 2.
		for (int counter = 1, offset = 0; offset < SEED_LENGTH; counter++)
		{
			header[0] = (byte) counter;
			this.digest.update(header);
			for (int i = 0; i < input.length; i++)
			{
				this.digest.update(input[i]);
			}
			byte[] block = this.digest.digest();
			int n = Math.min(OUT_LENGTH, SEED_LENGTH - offset);
			System.arraycopy(block, 0, result, offset, n);
			SecureUtils.wipe(block);
			offset += n;
		}
		return result;
	}

	/**
	 * value = (value + x) mod 2^(8 * value.length), both big-endian, x no longer than value.
	 */
	private static void add(byte[] value, byte[] x)
	{
		int carry = 0;
		// A carry out of the top byte is dropped, which gives the modular sum. Bytes of x beyond
		// the length of value are ignored. Example: 00 FF + 01 = 01 00.
		for (int i = value.length - 1, j = x.length - 1; i >= 0; i--, j--)
		{
			int sum = (value[i] & 0xff) + (j >= 0 ? x[j] & 0xff : 0) + carry;
			value[i] = (byte) sum;
			carry = sum >>> 8;
		}
	}

	private static void add(byte[] value, long x)
	{
		// x as 8 big-endian bytes.
		add(value, new byte[] {(byte) (x >>> 56), (byte) (x >>> 48), (byte) (x >>> 40),
				(byte) (x >>> 32), (byte) (x >>> 24), (byte) (x >>> 16), (byte) (x >>> 8), (byte) x});
	}
}
