package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.util.SecureUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * The seed source of the toolkit's random number generators.
 * <p>
 * The first request fills a pool from every collector of this package: the operating system's
 * random device, a platform SecureRandom, the timing of the nanosecond clock and of writes to a
 * temporary file, the system properties and, on Windows, CryptoAPI. Each collector runs in its own
 * thread for a bounded time. Every seed then handed out is the SHA-512 digest of the pool, a
 * counter, the clock and fresh bytes of the random device and the clock timing; the pool itself
 * moves on after each seed, so no two seeds share their input.
 * <p>
 * An instance is an {@link EntropySource} and a seed generator for the generators that take one.
 */
public final class SeedGenerator extends iaik.security.random.SeedGenerator
	implements EntropySource
{
	/** The length of one seed block: the SHA-512 output. */
	private static final int SEED_LENGTH = 64;

	/** The bits of clock-timing entropy the first fill and each later seed ask for. */
	private static final int INITIAL_TIMING_BITS = 128;
	private static final int TIMING_BITS = 16;

	/** How long a collector may run before its output is taken as it is. */
	private static final long INITIAL_TIME_LIMIT = 2000;
	private static final long TIME_LIMIT = 200;

	private static final String RANDOM_DEVICE = "/dev/urandom";

	private static final Object lock = new Object();
	private static byte[] pool;
	private static long counter;

	public SeedGenerator()
	{
	}

	/**
	 * Returns the next 64-byte seed block.
	 */
	public static byte[] nextSeed()
	{
		// pool and counter are static, so one lock serializes every instance and caller.
		synchronized (lock)
		{
			MessageDigest digest = sha512();
			if (pool == null)
			{
				// The first call fills the pool with every collector, for up to about 3 seconds
				// (2000 ms plus 1000 ms of grace). It then also runs the short collection below.
				pool = collect(digest, true);
			}
			byte[] fresh = collect(digest, false);
			counter++;
			digest.update(pool);
			updateDigest(digest, longBytes(counter));
			updateDigest(digest, longBytes(System.nanoTime()));
			updateDigest(digest, fresh);
			// digest() resets the digest, so the same object serves the next hash.
			byte[] seed = digest.digest();
			// The pool moves on, so a later seed cannot be computed from this one.
			digest.update(pool);
			digest.update((byte) 1);
			digest.update(seed);
			byte[] next = digest.digest();
			SecureUtils.wipe(pool);
			SecureUtils.wipe(fresh);
			pool = next;
			return seed;
		}
	}

	/**
	 * Returns the given number of seed bytes.
	 */
	public static byte[] getSeed(int length)
	{
		// Each 64-byte block is a separate seed and moves the pool on. 100 bytes take one full
		// block and 36 bytes of a second; a length of 0 gives an empty array.
		byte[] seed = new byte[length];
		int offset = 0;
		while (offset < length)
		{
			byte[] block = nextSeed();
			int n = Math.min(block.length, length - offset);
			System.arraycopy(block, 0, seed, offset, n);
			SecureUtils.wipe(block);
			offset += n;
		}
		return seed;
	}

	/**
	 * Returns the seed a generator starts from: 64 bytes.
	 */
	public static byte[] getInitialSeed()
	{
		return getSeed(SEED_LENGTH);
	}

	/**
	 * Returns a seed of one block, enough for a key and an initial state.
	 */
	public static byte[] generateSeed()
	{
		return nextSeed();
	}

	/**
	 * Feeds a chunk to the digest, preceded by its length so that chunk boundaries count.
	 */
	static void updateDigest(MessageDigest digest, byte[] chunk)
	{
		int n = chunk.length;
		// The 4-byte big-endian length keeps "ab" then "c" apart from "a" then "bc".
		digest.update(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
		digest.update(chunk);
	}

	@Override
	public byte[] getSeed()
	{
		return nextSeed();
	}

	@Override
	public int[] getStatus()
	{
		return new int[] {SEED_LENGTH * 8, SEED_LENGTH * 8};
	}

	public byte[] getEntropy(int length)
	{
		return getSeed(length);
	}

	/**
	 * Runs the collectors and returns the digest of what they gathered. The first fill runs all
	 * of them; a later one only the random device and the clock timing.
	 */
	private static byte[] collect(MessageDigest digest, boolean initial)
	{
		long limit = initial ? INITIAL_TIME_LIMIT : TIME_LIMIT;
		int timingBits = initial ? INITIAL_TIMING_BITS : TIMING_BITS;
		ByteArrayOutputStream nanoTimings = new ByteArrayOutputStream();
		ByteArrayOutputStream fileTimings = new ByteArrayOutputStream();
		SeedSource device = new FileSeedCollector(RANDOM_DEVICE);
		Runnable[] collectors;
		SeedSource platform = null;
		if (initial)
		{
			platform = new SecureRandomSeedCollector("SHA1PRNG", "SUN");
			collectors = new Runnable[] {device, platform,
					new NanoTimingCollector(timingBits, nanoTimings, limit),
					new FileTimingCollector(timingBits, fileTimings, limit)};
		}
		else
		{
			collectors = new Runnable[] {device, new NanoTimingCollector(timingBits, nanoTimings, limit)};
		}
		Thread[] threads = new Thread[collectors.length];
		for (int i = 0; i < collectors.length; i++)
		{
			threads[i] = new Thread(collectors[i], "SeedGenerator collector");
			// Daemon threads, so a collector past its deadline does not keep the JVM running.
			threads[i].setDaemon(true);
			threads[i].start();
		}
		// One deadline is shared by all joins: the time limit plus a second of grace.
		long deadline = System.currentTimeMillis() + limit + 1000;
		for (int i = 0; i < threads.length; i++)
		{
			try
			{
				// join(0) would wait without end, hence the floor of 1 ms.
				threads[i].join(Math.max(1, deadline - System.currentTimeMillis()));
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag, then goes on with the remaining threads and what
				// was gathered.
				Thread.currentThread().interrupt();
			}
		}

		// A collector still running is left to finish on its own; what it has so far counts.
		device.feedDigest(digest);
		updateDigest(digest, nanoTimings.toByteArray());
		if (initial)
		{
			// platform is set only when initial is true, matching this branch.
			platform.feedDigest(digest);
			updateDigest(digest, fileTimings.toByteArray());
			Properties properties = AccessController.doPrivileged(new SystemPropertiesAction());
			updateDigest(digest, String.valueOf(properties).getBytes());
			byte[] capi = capiRandom(SEED_LENGTH);
			if (capi != null)
			{
				updateDigest(digest, capi);
			}
		}
		updateDigest(digest, longBytes(System.currentTimeMillis()));
		updateDigest(digest, longBytes(Runtime.getRuntime().freeMemory()));
		return digest.digest();
	}

	/**
	 * Returns random bytes from Windows CryptoAPI, or null where it is not available.
	 */
	private static byte[] capiRandom(int length)
	{
		// An absent os.name counts as not Windows.
		if (!System.getProperty("os.name", "").startsWith("Windows"))
		{
			return null;
		}
		// Any failure, including a missing method, just leaves CryptoAPI out of the seed.
		try
		{
			Method method = AccessController.doPrivileged(new CapiRandomMethodLookup());
			return (byte[]) method.invoke(null, Integer.valueOf(length));
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	private static byte[] longBytes(long v)
	{
		return new byte[] {(byte) (v >>> 56), (byte) (v >>> 48), (byte) (v >>> 40),
				(byte) (v >>> 32), (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}

	private static MessageDigest sha512()
	{
		try
		{
			return SecureUtils.getMessageDigest("SHA-512");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new EntrustLogicError(e);
		}
	}
}
