package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * A class to generate random data using the ANSI X9.31 Deterministic Random
 * Bit Generator (DRBG) with triple-DES.
 */
public class X9_31using3DES
	extends X9_31
{
	/**
	 * The class serial version UID.
	 */
	private static final long serialVersionUID = 0;

	/**
	 * The minimum number of bytes of data needed for the DRBG seed.
	 */
	private static final int SEED_LENGTH = 32;

	/**
	 * Constructs a new <code>X9_31</code> object.
	 *
	 * @throws SecurityException if the RNG is in an error state
	 */
	public X9_31using3DES()
		throws SecurityException
	{
		// Seeds from the seed generator with timestamps on. A short seed here means the generator
		// itself misbehaved, so it surfaces as a logic error, not an argument error.
		super(true);
		byte[] initialSeed = SeedGenerator.nextSeed();
		try
		{
			this.loadSeed(initialSeed);
		}
		catch (IllegalArgumentException e)
		{
			throw new EntrustLogicError("The seed generator did not provide " +
					"enough initial seed data",e);
		}
	}

	/**
	 * Constructs a new <code>X9_31</code> object.
	 *
	 * @param seed the seed data; must be at least 32 bytes long
	 * @param useTimestamp a Boolean indicating whether a timestamp (i.e. the
	 *                     current system millisecond time) should be written
	 *                     into the Date/Time Vector
	 * @throws IllegalArgumentException if the seed data has a length less than
	 *                                  32 bytes
	 * @throws SecurityException      if the RNG is in an error state
	 */
	protected X9_31using3DES(byte[] seed,boolean useTimestamp)
		throws IllegalArgumentException, SecurityException
	{
		super(useTimestamp);
		this.loadSeed(seed);
	}

	/**
	 * Constructs a new <code>X9_31</code> object.
	 *
	 * @param v an 8-byte initial seed value
	 * @param k1 the 24-byte key for the 3-DES algorithm
	 * @param dt an 8-byte Date-Time Vector
	 * @throws IllegalArgumentException if any of the arrays does not have the
	 *                                  required length
	 * @throws SecurityException        if the RNG is in an error state
	 */
	X9_31using3DES(byte[] v,byte[] k1,byte[] dt)
		throws IllegalArgumentException, SecurityException
	{
		// Fixed inputs with no timestamp give deterministic output for known-answer tests.
		super(false);
		SecretKey key = null;
		try
		{
			// The checks sit inside the try, so the finally wipes v and k1 even when a length is
			// wrong.
			if (v == null || v.length != 8)
			{
				throw new IllegalArgumentException("'v' must contain exactly 8 bytes of data");
			}
			if (k1 == null || k1.length != 24)
			{
				throw new IllegalArgumentException("'k1' must contain exactly 24 bytes of data");
			}
			if (dt == null || dt.length != 8)
			{
				throw new IllegalArgumentException("'dt' must contain exactly 8 bytes of data");
			}

			// Copy the 64-bit initial value into our intermediate buffer.
			CryptoUtils.arraycopy(v, 0, this.intermediate, 0, 8);

			// Create a cipher and load the initial key into it.
			Cipher cipher = null;
			try
			{
				cipher = Cipher.getInstance("DESede/ECB/NoPadding", "Entrust");
			}
			catch (NoSuchProviderException nspe)
			{
				throw new EntrustProviderMissingException();
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new EntrustProviderTamperedException("Cipher", nsae);
			}
			catch (NoSuchPaddingException nspe)
			{
				throw new EntrustProviderTamperedException("Cipher", nspe);
			}
			key = new SecretKey(k1, "DESede");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			this.cipher = cipher;
			// dt is kept by reference and not wiped, since timestamps are off and nextBlock reuses
			// it unchanged.
			this.timeVector = dt;
		}
		catch (GeneralSecurityException gse)
		{
			// On an unrecoverable error, throw EntrustLogicError for the caller
			// to catch.
			throw new EntrustLogicError(gse);
		}
		finally
		{
			// The caller's v and k1 arrays are zeroed, so callers must not reuse them.
			SecureUtils.wipe(v);
			SecureUtils.wipe(k1);
			v = null;
			k1 = null;

			// Destroy the secret key.
			if (key != null)
			{
				key.destroyCriticalData();
				key = null;
			}
		}
	}

	/**
	 * Tests the PRNG to ensure it generates the expected values.
	 *
	 * @throws SecurityException if the module is not operational
	 */
	public static void runFipsKat()
	{
		// Check that the module is operational.
		SecurityEngine.assertCryptoOperationsAllowed();

		// Run the X9.31/3-DES DRBG Known Answer Test.
		byte[] k1 = {(byte)0x52, (byte)0x79, (byte)0xD0, (byte)0x9E, (byte)0x1F,
				(byte)0x91, (byte)0x58, (byte)0xD0, (byte)0xA7, (byte)0x4F,
				(byte)0x5D, (byte)0x19, (byte)0x6D, (byte)0x40, (byte)0x4,
				(byte)0xE6, (byte)0x8F, (byte)0xE6, (byte)0xB0, (byte)0xC2,
				(byte)0x70, (byte)0x2C, (byte)0x57, (byte)0xA7};

		byte[] dt = {(byte)0x07, (byte)0xC1, (byte)0x46, (byte)0xCB,
				(byte)0x70, (byte)0x9A, (byte)0xBD, (byte)0x9A};
		byte[] v = {(byte)0x80, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
				(byte)0,(byte)0};
		// The constructor wipes v and k1, so each vector below builds new arrays.
		X9_31using3DES prng = new X9_31using3DES(v, k1, dt);
		byte[] result = {(byte)0xB9, (byte)0x46, (byte)0x56, (byte)0x1E,
				(byte)0xC4,(byte)0x2A, (byte)0x21,(byte)0x81};
		try
		{
			// Only the first output block is compared. A mismatch sets the error state instead of
			// throwing.
			if (!CryptoUtils.isEqual(prng.nextBlock(), result))
			{
				SecurityEngine.setErrorState("X9_31usingDESede PRNG Known " +
						"Answer Test Failed");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}

		// Repeat using other values
		k1 = new byte[] {(byte)0x52, (byte)0x79, (byte)0xD0, (byte)0x9E,
				(byte)0x1F, (byte)0x91, (byte)0x58, (byte)0xD0, (byte)0xA7,
				(byte)0x4F, (byte)0x5D, (byte)0x19, (byte)0x6D, (byte)0x40,
				(byte)0x4, (byte)0xE6, (byte)0x8F, (byte)0xE6, (byte)0xB0,
				(byte)0xC2, (byte)0x70,(byte)0x2C, (byte)0x57, (byte)0xA7};
		dt = new byte[] {(byte)0x07, (byte)0xC1, (byte)0x46, (byte)0xCB,
				(byte)0x70, (byte)0x9A, (byte)0xBD, (byte)0xB9};
		v = new byte[] {(byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)0,
				(byte)0, (byte)0,(byte)0};
		prng = new X9_31using3DES(v, k1, dt);
		result = new byte[] {(byte)0x48, (byte)0xAC, (byte)0xE9, (byte)0xAC,
				(byte)0x6, (byte)0x19, (byte)0xAA,(byte)0x1B};
		try
		{
			if (!CryptoUtils.isEqual(prng.nextBlock(), result))
			{
				SecurityEngine.setErrorState("X9_31usingDESede PRNG Known " +
						"Answer Test Failed");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}

		// Repeat using other values
		k1 = new byte[] {(byte)0x52, (byte)0x79, (byte)0xD0, (byte)0x9E,
				(byte)0x1F, (byte)0x91, (byte)0x58, (byte)0xD0, (byte)0xA7,
				(byte)0x4F, (byte)0x5D, (byte)0x19, (byte)0x6D, (byte)0x40,
				(byte)0x4, (byte)0xE6, (byte)0x8F, (byte)0xE6, (byte)0xB0,
				(byte)0xC2, (byte)0x70,(byte)0x2C, (byte)0x57, (byte)0xA7};
		dt = new byte[] {(byte)0x07, (byte)0xC1, (byte)0x46, (byte)0xCB,
				(byte)0x70, (byte)0x9A, (byte)0xBD, (byte)0xD9};
		v = new byte[] {(byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1,
				(byte)-1, (byte)-1,(byte)-1};
		prng = new X9_31using3DES(v, k1, dt);
		result = new byte[] {(byte)0xDE, (byte)0x7F, (byte)0x38, (byte)0x16,
				(byte)0x89, (byte)0x7B, (byte)0xCC,(byte)0xC6};
		try
		{
			if (!CryptoUtils.isEqual(prng.nextBlock(), result))
			{
				SecurityEngine.setErrorState("X9_31usingDESede PRNG Known " +
						"Answer Test Failed");
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
	}

	/**
	 * Reseeds the PRNG.  This implementation digests the seed with SHA-256,
	 * XORs the first 24 bytes of the digest into the encryption key (K1) and
	 * the last 8 bytes of the digest into the intermediate value.
	 *
	 * @param seed the seed data
	 * @throws SecurityException if the RNG is in an error state
	 */
	@SuppressWarnings("all")
	protected final synchronized void engineSetSeed(byte[] seed)
		throws SecurityException
	{
		// Check that the module is operational.
		SecurityEngine.assertCryptoOperationsAllowed();
		// A null or empty seed leaves the state unchanged.
		if (seed != null && seed.length != 0)
		{
			// Digest the seed data with SHA-256.
			byte[] initial = null;
			// The 32-byte SHA-256 digest is split: bytes 0-23 XOR into K1, bytes 24-31 XOR into V.
			// Seed data is mixed in, never replacing existing state.
			try
			{
				initial = AlgorithmID.MessageDigestAlgs.id_sha256.
						getEntrustMessageDigestInstance().digest(seed);
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new EntrustProviderTamperedException("MessageDigest", nsae);
			}

			// Merge the digest into our encryption key (K1) and
			// intermediate value.
			this.key[0] ^= initial[0];
			this.key[1] ^= initial[1];
			this.key[2] ^= initial[2];
			this.key[3] ^= initial[3];
			this.key[4] ^= initial[4];
			this.key[5] ^= initial[5];
			this.key[6] ^= initial[6];
			this.key[7] ^= initial[7];
			this.key[8] ^= initial[8];
			this.key[9] ^= initial[9];
			this.key[10] ^= initial[10];
			this.key[11] ^= initial[11];
			this.key[12] ^= initial[12];
			this.key[13] ^= initial[13];
			this.key[14] ^= initial[14];
			this.key[15] ^= initial[15];
			this.key[16] ^= initial[16];
			this.key[17] ^= initial[17];
			this.key[18] ^= initial[18];
			this.key[19] ^= initial[19];
			this.key[20] ^= initial[20];
			this.key[21] ^= initial[21];
			this.key[22] ^= initial[22];
			this.key[23] ^= initial[23];
			// Digest bytes 24-31 go into the 8-byte V.
			this.intermediate[0] ^= initial[24];
			this.intermediate[1] ^= initial[25];
			this.intermediate[2] ^= initial[26];
			this.intermediate[3] ^= initial[27];
			this.intermediate[4] ^= initial[28];
			this.intermediate[5] ^= initial[29];
			this.intermediate[6] ^= initial[30];
			this.intermediate[7] ^= initial[31];
			SecureUtils.wipe(initial);

			// Load the new key into the cipher.
			SecretKey key = new SecretKey(this.key, "DESede");
			try
			{
				// Re-keys the cipher so that later blocks use the merged K1.
				this.cipher.init(Cipher.ENCRYPT_MODE, key);
			}
			catch (GeneralSecurityException gse)
			{
				// On an unrecoverable error, throw EntrustLogicError for the
				// caller to catch.
				throw new EntrustLogicError(gse);
			}
			finally
			{
				// Destroy the secret key.
				key.destroyCriticalData();
				key = null;
			}
		}
	}

	/**
	 * Returns the PRNG block size.
	 *
	 * @return the block size
	 */
	final int getBlockSize()
	{
		// 3-DES has a block size of 8 bytes.
		return 8;
	}

	/**
	 * Overrides <code>xorInto</code> in <code>X9_31</code> with an unrolled
	 * version for the 8-byte block.
	 *
	 * @param block the block to receive the result of the XOR operation
	 * @param other the block to XOR into <code>block</code>
	 */
	@Override
	void xorInto(byte[] block,byte[] other)
	{
		// Assumes 8-byte blocks in both arrays.
		int i = 0;
		block[i++] ^= other[0];
		block[i++] ^= other[1];
		block[i++] ^= other[2];
		block[i++] ^= other[3];
		block[i++] ^= other[4];
		block[i++] ^= other[5];
		block[i++] ^= other[6];
		block[i] ^= other[7];
	}

	/**
	 * Loads a seed into the generator.
	 *
	 * @param seed the seed data
	 * @throws IllegalArgumentException if the seed data is too short
	 */
	@SuppressWarnings("all")
	private void loadSeed(byte[] seed)
		throws IllegalArgumentException, SecurityException
	{
		SecretKey key = null;
		try
		{
			// Seed layout: bytes 0-23 are K1 and bytes 24-31 are V. Example: a 40-byte seed uses
			// bytes 0-31. Bytes 32-39 are ignored but still wiped with the rest.
			if (seed == null || seed.length < SEED_LENGTH)
			{
				throw new IllegalArgumentException("'seed' must contain at " +
						"least " + SEED_LENGTH + " bytes of data");
			}

			// Create a cipher and load the initial key into it.
			Cipher cipher = null;
			try
			{
				cipher = Cipher.getInstance("DESede/ECB/NoPadding", "Entrust");
			}
			catch (NoSuchProviderException nspe)
			{
				throw new EntrustProviderMissingException();
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new EntrustProviderTamperedException("Cipher", nsae);
			}
			catch (NoSuchPaddingException nspe)
			{
				throw new EntrustProviderTamperedException("Cipher", nspe);
			}
			// K1 is kept in this.key so that engineSetSeed can XOR new seed data into it later.
			this.key = new byte[24];
			CryptoUtils.arraycopy(seed, 0, this.key, 0, 24);
			key = new SecretKey(this.key, "DESede");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			this.cipher = cipher;
			// V is loaded only after the cipher is ready. A cipher failure therefore leaves V
			// untouched.
			CryptoUtils.arraycopy(seed, 24, this.intermediate, 0, 8);
		}
		catch (GeneralSecurityException gse)
		{
			// On an unrecoverable error, throw EntrustLogicError for the caller
			// to catch.
			throw new EntrustLogicError(gse);
		}
		finally
		{
			// Clear the seed bytes from memory.
			SecureUtils.wipe(seed);
			seed = null;

			// Destroy the secret key.
			if (key != null)
			{
				key.destroyCriticalData();
				key = null;
			}
		}
	}
}
