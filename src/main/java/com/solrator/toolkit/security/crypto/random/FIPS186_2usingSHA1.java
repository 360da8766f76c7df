/*
 * Generates pseudorandom bytes in 20-byte blocks. Each block is a SHA-1 compression over a 512-bit
 * state held as sixteen big-endian int words, and after each block the state grows by one plus the
 * block. A constructor loads the first 64 seed bytes into the state. In seeded mode each nextBlock
 * call first adds clock readings, free heap size and, when available, the pointer position into a
 * copy of the state; after the first 64 calls it also adds a digest of 64 fresh SeedGenerator
 * bytes once every 64 calls. engineSetSeed XORs a digest of caller data into the state, and
 * runFipsKat checks unseeded instances, whose output depends only on the seed, against fixed
 * answers.
 */
package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.crypto.digest.SHA512;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * FIPS 186-2 pseudo random number generator built on the SHA-1 compression function.
 */
public final class FIPS186_2usingSHA1 extends FIPS140_2Compliant {
	private static final long serialVersionUID = 0L;
	private final static int minSeedBytes = 64;
	private final static int seedBytes = 64;
	private final static int reseedInterval = 64;
	/**
	 * Sixteen 32-bit words forming one 512-bit number. state[0] is the most significant word and
	 * state[15] the least, so carries in nextBlock move from index 15 toward index 0; initState
	 * fills it from the first 64 seed bytes.
	 */
	private transient int[] state;
	/**
	 * When false, nextBlock uses the state alone as its block and never touches outputCount, the
	 * clocks, the pointer or SeedGenerator; the public constructor sets it true.
	 */
	private transient boolean seeded;
	/**
	 * Used by engineSetSeed and by the reseed step of nextBlock; both read 64 bytes of its output
	 * into sixteen words, so the digest must return at least 64 bytes.
	 */
	private transient MessageDigest digest;
	/**
	 * Seeded-mode calls since the last reseed. nextBlock reseeds once this reaches 64, resets it
	 * to 0 and then counts that call, so after the first 64 calls a reseed happens on the 65th,
	 * 129th and every further 64th call.
	 */
	private transient int outputCount;
	/**
	 * Whether nextBlock queries the pointer location. Only the package-private constructor can set
	 * it true, and getPointerLocation clears it for good on its first failure.
	 */
	private transient boolean hasPointer;

	/**
	 * Production path: seeds from SeedGenerator and enables seeded mode. hasPointer keeps its
	 * default false here, so blocks mix clocks and memory but never the pointer position.
	 */
	public FIPS186_2usingSHA1() {
		byte[] seed = SeedGenerator.getInitialSeed();
		try {
			this.initState(seed);
		} catch (IllegalArgumentException e) {
			// initState throws IllegalArgumentException only for a null seed or one shorter than
			// 64 bytes. The caller supplied no seed here, so the failure is reported as an
			// internal error rather than as a bad argument.
			throw new EntrustLogicError("The seed generator did not provide enough initial seed data", e);
		}

		this.seeded = true;
	}

	/**
	 * Package-private constructor. Callers other than the public one can choose seeded=false,
	 * which makes nextBlock use the state words alone as the block, with no time, memory or
	 * pointer mixing. Output then depends only on the seed, which the known answer tests rely on.
	 */
	FIPS186_2usingSHA1(byte[] seed, boolean seeded) throws IllegalArgumentException {
		// initState wipes the caller's array, so its seed bytes do not survive this call. On a
		// short seed the exception escapes before seeded or hasPointer is set.
		this.initState(seed);
		this.seeded = seeded;
		boolean pointerAvailable;
		try {
			// AWT is reached through reflection, so a runtime without java.awt, or a headless one,
			// yields false here. Any exception from the lookup or the invocation is treated the
			// same way.
			Class environmentClass = Class.forName("java.awt.GraphicsEnvironment");
			Method isHeadless = environmentClass.getMethod("isHeadless");
			boolean headless = ((Boolean) isHeadless.invoke(null)).booleanValue();
			pointerAvailable = !headless;
		} catch (Exception e) {
			pointerAvailable = false;
		}

		this.hasPointer = pointerAvailable;
	}

	/**
	 * Runs three known answer tests on unseeded generators, so each first block depends only on
	 * its fixed 64-byte seed and the SHA-1 compression. A mismatch puts SecurityEngine into an
	 * error state but does not stop the remaining tests, and nothing is returned to the caller.
	 */
	public static void runFipsKat() {
		SecurityEngine.assertCryptoOperationsAllowed();

		byte[] seed = new byte[] {
				-128, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0 };
		// The constructor wipes this seed array, which is why each test assigns a new array to
		// seed rather than reusing the old one.
		FIPS186_2usingSHA1 generator = new FIPS186_2usingSHA1(seed, false);
		byte[] expected = new byte[] { -38, 57, -93, -18, 94, 107, 75, 13, 50, 85, -65, -17, -107, 96, 24, -112, -81,
				-40, 7, 9 };

		// Only the first block is compared; with seeded=false it is the compression of the seed
		// words themselves.
		if (!CryptoUtils.isEqual(generator.nextBlock(), expected)) {
			SecurityEngine.setErrorState("FIPS186_2usingSHA1 PRNG Known Answer Test Failed");
		}

		seed = new byte[] {
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0 };
		generator = new FIPS186_2usingSHA1(seed, false);
		expected = new byte[] { 65, -18, 98, -11, -94, -73, 75, 99, -30, 46, -112, -32, -110, -30, 44, 103, -24, 114,
				-72, -46 };

		if (!CryptoUtils.isEqual(generator.nextBlock(), expected)) {
			SecurityEngine.setErrorState("FIPS186_2usingSHA1 PRNG Known Answer Test Failed");
		}

		seed = new byte[] {
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1 };
		generator = new FIPS186_2usingSHA1(seed, false);
		expected = new byte[] { -70, -5, -62, -56, 124, 51, 50, 38, 3, -13, -114, 6, -61, -32, -9, -100, 31, 27, 20,
				117 };

		if (!CryptoUtils.isEqual(generator.nextBlock(), expected)) {
			SecurityEngine.setErrorState("FIPS186_2usingSHA1 PRNG Known Answer Test Failed");
		}
	}

	/**
	 * Mixes caller data into the existing state rather than replacing it. The data is digested,
	 * and the first 64 digest bytes are XORed into the sixteen words as big-endian ints, with
	 * state[0] taking bytes 0 to 3. A null or empty array leaves the state unchanged. The call is
	 * synchronized and first checks that crypto operations are allowed, which may throw.
	 */
	@Override
	protected synchronized void engineSetSeed(byte[] seed) throws SecurityException {
		SecurityEngine.assertCryptoOperationsAllowed();
		if (seed != null && seed.length != 0) {
			byte[] hash = this.digest.digest(seed);
			// hash[0] needs no mask because shifting it left by 24 discards its sign-extension
			// bits. The lower three bytes need & 255 so their sign bits do not overwrite higher
			// bytes; for example bytes -1, 0, 0, 1 give 0xFF000001.
			this.state[0] ^= hash[0] << 24 | (hash[1] & 255) << 16 | (hash[2] & 255) << 8 | hash[3] & 255;
			this.state[1] ^= hash[4] << 24 | (hash[5] & 255) << 16 | (hash[6] & 255) << 8 | hash[7] & 255;
			this.state[2] ^= hash[8] << 24 | (hash[9] & 255) << 16 | (hash[10] & 255) << 8 | hash[11] & 255;
			this.state[3] ^= hash[12] << 24 | (hash[13] & 255) << 16 | (hash[14] & 255) << 8 | hash[15] & 255;
			this.state[4] ^= hash[16] << 24 | (hash[17] & 255) << 16 | (hash[18] & 255) << 8 | hash[19] & 255;
			this.state[5] ^= hash[20] << 24 | (hash[21] & 255) << 16 | (hash[22] & 255) << 8 | hash[23] & 255;
			this.state[6] ^= hash[24] << 24 | (hash[25] & 255) << 16 | (hash[26] & 255) << 8 | hash[27] & 255;
			this.state[7] ^= hash[28] << 24 | (hash[29] & 255) << 16 | (hash[30] & 255) << 8 | hash[31] & 255;
			this.state[8] ^= hash[32] << 24 | (hash[33] & 255) << 16 | (hash[34] & 255) << 8 | hash[35] & 255;
			this.state[9] ^= hash[36] << 24 | (hash[37] & 255) << 16 | (hash[38] & 255) << 8 | hash[39] & 255;
			this.state[10] ^= hash[40] << 24 | (hash[41] & 255) << 16 | (hash[42] & 255) << 8 | hash[43] & 255;
			this.state[11] ^= hash[44] << 24 | (hash[45] & 255) << 16 | (hash[46] & 255) << 8 | hash[47] & 255;
			this.state[12] ^= hash[48] << 24 | (hash[49] & 255) << 16 | (hash[50] & 255) << 8 | hash[51] & 255;
			this.state[13] ^= hash[52] << 24 | (hash[53] & 255) << 16 | (hash[54] & 255) << 8 | hash[55] & 255;
			this.state[14] ^= hash[56] << 24 | (hash[57] & 255) << 16 | (hash[58] & 255) << 8 | hash[59] & 255;
			this.state[15] ^= hash[60] << 24 | (hash[61] & 255) << 16 | (hash[62] & 255) << 8 | hash[63] & 255;
			// The digest output is cleared once it is folded in, so the intermediate does not stay
			// in memory.
			SecureUtils.wipe(hash);
			hash = null;
		}
	}

	/**
	 * Builds a 512-bit block and runs the SHA-1 compression on it once, from the standard initial
	 * value with no padding or length block. It returns the 20-byte result and then sets state to
	 * (1 + state + result) mod 2^512. In seeded mode the block is the state plus entropy words,
	 * and on reseed calls plus a digest too; these additions change only the block, not the stored
	 * state. The output therefore differs from a MessageDigest SHA-1 of the same 64 bytes.
	 */
	@Override
	byte[] nextBlock() {
		// Words of the 512-bit block fed to SHA-1; w0 is the most significant word
		int w0;
		int w1;
		int w2;
		int w3;
		int w4;
		int w5;
		int w6;
		int w7;
		int w8;
		int w9;
		int w10;
		int w11;
		int w12;
		int w13;
		int w14;
		int w15;
		// Unseeded mode: the block is exactly the state, which makes runFipsKat reproducible.
		if (!this.seeded) {
			w0 = this.state[0];
			w1 = this.state[1];
			w2 = this.state[2];
			w3 = this.state[3];
			w4 = this.state[4];
			w5 = this.state[5];
			w6 = this.state[6];
			w7 = this.state[7];
			w8 = this.state[8];
			w9 = this.state[9];
			w10 = this.state[10];
			w11 = this.state[11];
			w12 = this.state[12];
			w13 = this.state[13];
			w14 = this.state[14];
			w15 = this.state[15];
		} else {
			// Reseed step. Only this branch draws from SeedGenerator, and the fresh bytes reach
			// the stored state only indirectly, through the output added at the end.
			if (this.outputCount >= 64) {
				// Periodically mix fresh seed material into the block
				this.outputCount = 0;
				byte[] seed = SeedGenerator.getSeed(64);
				byte[] hash;
				try {
					// The raw seed is wiped in finally, so it is cleared even if the digest
					// throws; only its digest is used below.
					hash = this.digest.digest(seed);
				} finally {
					SecureUtils.wipe(seed);
					seed = null;
				}

				try {
					// The low half of each 64-bit reading goes to the lower word and the high half
					// to the next word up. nanoTime fills w15 and w14, currentTimeMillis fills w13
					// and w12, and freeMemory fills w11 and w10.
					long nanoTime = System.nanoTime();
					// Each block word is a state word plus a digest word plus one 32-bit entropy
					// half plus the carry, summed as unsigned longs. The low 32 bits become the
					// word and sum >>> 32 is the carry; three terms plus a carry stay below 2^34,
					// so the long cannot overflow. Example: state[15]=0xFFFFFFFF, hash word 1 and
					// a nanoTime low half of 0 give sum 0x100000000, so w15=0 and 1 carries into
					// w14.
					long sum = (this.state[15] & 0xffffffffL)
							+ ((hash[60] << 24 | (hash[61] & 0xff) << 16 | (hash[62] & 0xff) << 8 | hash[63] & 0xff) & 0xffffffffL)
							+ (nanoTime & 0xffffffffL);
					w15 = (int) sum;
					sum = (sum >>> 32) + (this.state[14] & 0xffffffffL)
							+ ((hash[56] << 24 | (hash[57] & 0xff) << 16 | (hash[58] & 0xff) << 8 | hash[59] & 0xff) & 0xffffffffL)
							+ (nanoTime >>> 32);
					w14 = (int) sum;
					long currentTimeMillis = System.currentTimeMillis();
					sum = (sum >>> 32) + (this.state[13] & 0xffffffffL)
							+ ((hash[52] << 24 | (hash[53] & 0xff) << 16 | (hash[54] & 0xff) << 8 | hash[55] & 0xff) & 0xffffffffL)
							+ (currentTimeMillis & 0xffffffffL);
					w13 = (int) sum;
					sum = (sum >>> 32) + (this.state[12] & 0xffffffffL)
							+ ((hash[48] << 24 | (hash[49] & 0xff) << 16 | (hash[50] & 0xff) << 8 | hash[51] & 0xff) & 0xffffffffL)
							+ (currentTimeMillis >>> 32);
					w12 = (int) sum;
					long freeMemory = Runtime.getRuntime().freeMemory();
					sum = (sum >>> 32) + (this.state[11] & 0xffffffffL)
							+ ((hash[44] << 24 | (hash[45] & 0xff) << 16 | (hash[46] & 0xff) << 8 | hash[47] & 0xff) & 0xffffffffL)
							+ (freeMemory & 0xffffffffL);
					w11 = (int) sum;
					sum = (sum >>> 32) + (this.state[10] & 0xffffffffL)
							+ ((hash[40] << 24 | (hash[41] & 0xff) << 16 | (hash[42] & 0xff) << 8 | hash[43] & 0xff) & 0xffffffffL)
							+ (freeMemory >>> 32);
					w10 = (int) sum;
					// With no pointer, or when getPointerLocation fails and returns null, the y
					// and x terms are zero rather than skipped. Words 9 and 8 still take the state
					// word, the digest word and the carry.
					Object location = null;
					if (this.hasPointer) {
						location = this.getPointerLocation();
					}

					// readIntField returns 0 when a field is missing or unreadable, so a location
					// without int x and y fields adds nothing.
					sum = (sum >>> 32) + (this.state[9] & 0xffffffffL)
							+ ((hash[36] << 24 | (hash[37] & 0xff) << 16 | (hash[38] & 0xff) << 8 | hash[39] & 0xff) & 0xffffffffL)
							+ (location == null ? 0L : this.readIntField(location, "y") & 0xffffffffL);
					w9 = (int) sum;
					sum = (sum >>> 32) + (this.state[8] & 0xffffffffL)
							+ ((hash[32] << 24 | (hash[33] & 0xff) << 16 | (hash[34] & 0xff) << 8 | hash[35] & 0xff) & 0xffffffffL)
							+ (location == null ? 0L : this.readIntField(location, "x") & 0xffffffffL);
					w8 = (int) sum;
					// From word 7 upward only the state word, the digest word and the carry are
					// added.
					sum = (sum >>> 32) + (this.state[7] & 0xffffffffL)
							+ ((hash[28] << 24 | (hash[29] & 0xff) << 16 | (hash[30] & 0xff) << 8 | hash[31] & 0xff) & 0xffffffffL);
					w7 = (int) sum;
					sum = (sum >>> 32) + (this.state[6] & 0xffffffffL)
							+ ((hash[24] << 24 | (hash[25] & 0xff) << 16 | (hash[26] & 0xff) << 8 | hash[27] & 0xff) & 0xffffffffL);
					w6 = (int) sum;
					sum = (sum >>> 32) + (this.state[5] & 0xffffffffL)
							+ ((hash[20] << 24 | (hash[21] & 0xff) << 16 | (hash[22] & 0xff) << 8 | hash[23] & 0xff) & 0xffffffffL);
					w5 = (int) sum;
					sum = (sum >>> 32) + (this.state[4] & 0xffffffffL)
							+ ((hash[16] << 24 | (hash[17] & 0xff) << 16 | (hash[18] & 0xff) << 8 | hash[19] & 0xff) & 0xffffffffL);
					w4 = (int) sum;
					sum = (sum >>> 32) + (this.state[3] & 0xffffffffL)
							+ ((hash[12] << 24 | (hash[13] & 0xff) << 16 | (hash[14] & 0xff) << 8 | hash[15] & 0xff) & 0xffffffffL);
					w3 = (int) sum;
					sum = (sum >>> 32) + (this.state[2] & 0xffffffffL)
							+ ((hash[8] << 24 | (hash[9] & 0xff) << 16 | (hash[10] & 0xff) << 8 | hash[11] & 0xff) & 0xffffffffL);
					w2 = (int) sum;
					sum = (sum >>> 32) + (this.state[1] & 0xffffffffL)
							+ ((hash[4] << 24 | (hash[5] & 0xff) << 16 | (hash[6] & 0xff) << 8 | hash[7] & 0xff) & 0xffffffffL);
					w1 = (int) sum;
					// The carry out of w0 is dropped, which makes the addition mod 2^512.
					w0 = (int) ((sum >>> 32) + (this.state[0] & 0xffffffffL)
							+ ((hash[0] << 24 | (hash[1] & 0xff) << 16 | (hash[2] & 0xff) << 8 | hash[3] & 0xff) & 0xffffffffL));
					sum = 0L;
				} finally {
					// The digest is wiped in finally even if an earlier step throws.
					SecureUtils.wipe(hash);
					hash = null;
				}
			} else {
				// Ordinary seeded call. The word layout matches the reseed branch but has no
				// digest terms, so only the low ten words get entropy and the higher words get at
				// most a carry.
				long nanoTime = System.nanoTime();
				long sum = (this.state[15] & 0xffffffffL) + (nanoTime & 0xffffffffL);
				w15 = (int) sum;
				sum = (sum >>> 32) + (this.state[14] & 0xffffffffL) + (nanoTime >>> 32);
				w14 = (int) sum;
				long currentTimeMillis = System.currentTimeMillis();
				sum = (sum >>> 32) + (this.state[13] & 0xffffffffL) + (currentTimeMillis & 0xffffffffL);
				w13 = (int) sum;
				sum = (sum >>> 32) + (this.state[12] & 0xffffffffL) + (currentTimeMillis >>> 32);
				w12 = (int) sum;
				long freeMemory = Runtime.getRuntime().freeMemory();
				sum = (sum >>> 32) + (this.state[11] & 0xffffffffL) + (freeMemory & 0xffffffffL);
				w11 = (int) sum;
				sum = (sum >>> 32) + (this.state[10] & 0xffffffffL) + (freeMemory >>> 32);
				w10 = (int) sum;
				Object location = null;
				if (this.hasPointer) {
					location = this.getPointerLocation();
				}

				// Propagate the remaining carry; words it no longer reaches keep the state's value
				addCarry: {
					// With a pointer location, words 9 and 8 add y and x. Either way the remaining
					// carry is propagated from word 7 below.
					if (location != null) {
						sum = (sum >>> 32) + (this.state[9] & 0xffffffffL) + (this.readIntField(location, "y") & 0xffffffffL);
						w9 = (int) sum;
						sum = (sum >>> 32) + (this.state[8] & 0xffffffffL) + (this.readIntField(location, "x") & 0xffffffffL);
						w8 = (int) sum;
					} else {
						// Without a pointer, words 9 and 8 take only the carry. Once the carry is
						// 0, every higher word equals its state word, so the code copies the rest
						// and leaves the block early. Example: state[9]=0xFFFFFFFF with carry 1
						// gives w9=0 and carry 1 again, so word 8 is also incremented.
						sum >>>= 32;
						if (sum == 0L) {
							w9 = this.state[9];
							w8 = this.state[8];
							w7 = this.state[7];
							w6 = this.state[6];
							w5 = this.state[5];
							w4 = this.state[4];
							w3 = this.state[3];
							w2 = this.state[2];
							w1 = this.state[1];
							w0 = this.state[0];
							break addCarry;
						}
						sum += this.state[9] & 0xffffffffL;
						w9 = (int) sum;
						sum >>>= 32;
						if (sum == 0L) {
							w8 = this.state[8];
							w7 = this.state[7];
							w6 = this.state[6];
							w5 = this.state[5];
							w4 = this.state[4];
							w3 = this.state[3];
							w2 = this.state[2];
							w1 = this.state[1];
							w0 = this.state[0];
							break addCarry;
						}
						sum += this.state[8] & 0xffffffffL;
						w8 = (int) sum;
					}

					// From here each step adds just one state word to the carry, and stops copying
					// as soon as no carry remains.
					sum >>>= 32;
					if (sum == 0L) {
						w7 = this.state[7];
						w6 = this.state[6];
						w5 = this.state[5];
						w4 = this.state[4];
						w3 = this.state[3];
						w2 = this.state[2];
						w1 = this.state[1];
						w0 = this.state[0];
						break addCarry;
					}
					sum += this.state[7] & 0xffffffffL;
					w7 = (int) sum;
					sum >>>= 32;
					if (sum == 0L) {
						w6 = this.state[6];
						w5 = this.state[5];
						w4 = this.state[4];
						w3 = this.state[3];
						w2 = this.state[2];
						w1 = this.state[1];
						w0 = this.state[0];
						break addCarry;
					}
					sum += this.state[6] & 0xffffffffL;
					w6 = (int) sum;
					sum >>>= 32;
					if (sum == 0L) {
						w5 = this.state[5];
						w4 = this.state[4];
						w3 = this.state[3];
						w2 = this.state[2];
						w1 = this.state[1];
						w0 = this.state[0];
						break addCarry;
					}
					sum += this.state[5] & 0xffffffffL;
					w5 = (int) sum;
					sum >>>= 32;
					if (sum == 0L) {
						w4 = this.state[4];
						w3 = this.state[3];
						w2 = this.state[2];
						w1 = this.state[1];
						w0 = this.state[0];
						break addCarry;
					}
					sum += this.state[4] & 0xffffffffL;
					w4 = (int) sum;
					sum >>>= 32;
					if (sum == 0L) {
						w3 = this.state[3];
						w2 = this.state[2];
						w1 = this.state[1];
						w0 = this.state[0];
						break addCarry;
					}
					sum += this.state[3] & 0xffffffffL;
					w3 = (int) sum;
					sum >>>= 32;
					if (sum == 0L) {
						w2 = this.state[2];
						w1 = this.state[1];
						w0 = this.state[0];
						break addCarry;
					}
					sum += this.state[2] & 0xffffffffL;
					w2 = (int) sum;
					sum >>>= 32;
					if (sum == 0L) {
						w1 = this.state[1];
						w0 = this.state[0];
						break addCarry;
					}
					sum += this.state[1] & 0xffffffffL;
					w1 = (int) sum;
					sum >>>= 32;
					if (sum == 0L) {
						w0 = this.state[0];
					} else {
						// The carry out of word 0 is dropped here as well, so the block is state
						// plus entropy mod 2^512.
						w0 = (int) (sum + (this.state[0] & 0xffffffffL));
					}
				}
			}

			// Counted only in seeded mode and after the block is built, so the reseed check sees
			// the number of calls since the last reset.
			++this.outputCount;
		}

		// SHA-1 compression of the block, starting from the standard initial hash value
		int h0 = 1732584193;
		int h1 = -271733879;
		int h2 = -1732584194;
		int h3 = 271733878;
		// Round 1 folds the fifth initial hash word in as a constant instead of keeping it in a
		// variable. In the unrolled rounds a_t is the new A of round t and c_t is the previous B
		// rotated left by 30. After round t, A through E are a_t, a_{t-1}, c_t, c_{t-1} and
		// c_{t-2}. Rounds 1 to 20 use the choose function (B & C) | (~B & D).
		int a1 = (h0 << 5 | h0 >>> 27) + (h1 & h2 | ~h1 & h3) - 1009589776 + w0 + 1518500249;
		int c1 = h1 << 30 | h1 >>> 2;
		int a2 = (a1 << 5 | a1 >>> 27) + (h0 & c1 | ~h0 & h2) + h3 + w1 + 1518500249;
		int c2 = h0 << 30 | h0 >>> 2;
		int a3 = (a2 << 5 | a2 >>> 27) + (a1 & c2 | ~a1 & c1) + h2 + w2 + 1518500249;
		int c3 = a1 << 30 | a1 >>> 2;
		int a4 = (a3 << 5 | a3 >>> 27) + (a2 & c3 | ~a2 & c2) + c1 + w3 + 1518500249;
		int c4 = a2 << 30 | a2 >>> 2;
		int a5 = (a4 << 5 | a4 >>> 27) + (a3 & c4 | ~a3 & c3) + c2 + w4 + 1518500249;
		int c5 = a3 << 30 | a3 >>> 2;
		int a6 = (a5 << 5 | a5 >>> 27) + (a4 & c5 | ~a4 & c4) + c3 + w5 + 1518500249;
		int c6 = a4 << 30 | a4 >>> 2;
		int a7 = (a6 << 5 | a6 >>> 27) + (a5 & c6 | ~a5 & c5) + c4 + w6 + 1518500249;
		int c7 = a5 << 30 | a5 >>> 2;
		int a8 = (a7 << 5 | a7 >>> 27) + (a6 & c7 | ~a6 & c6) + c5 + w7 + 1518500249;
		int c8 = a6 << 30 | a6 >>> 2;
		int a9 = (a8 << 5 | a8 >>> 27) + (a7 & c8 | ~a7 & c7) + c6 + w8 + 1518500249;
		int c9 = a7 << 30 | a7 >>> 2;
		int a10 = (a9 << 5 | a9 >>> 27) + (a8 & c9 | ~a8 & c8) + c7 + w9 + 1518500249;
		int c10 = a8 << 30 | a8 >>> 2;
		int a11 = (a10 << 5 | a10 >>> 27) + (a9 & c10 | ~a9 & c9) + c8 + w10 + 1518500249;
		int c11 = a9 << 30 | a9 >>> 2;
		int a12 = (a11 << 5 | a11 >>> 27) + (a10 & c11 | ~a10 & c10) + c9 + w11 + 1518500249;
		int c12 = a10 << 30 | a10 >>> 2;
		int a13 = (a12 << 5 | a12 >>> 27) + (a11 & c12 | ~a11 & c11) + c10 + w12 + 1518500249;
		int c13 = a11 << 30 | a11 >>> 2;
		int a14 = (a13 << 5 | a13 >>> 27) + (a12 & c13 | ~a12 & c12) + c11 + w13 + 1518500249;
		int c14 = a12 << 30 | a12 >>> 2;
		int a15 = (a14 << 5 | a14 >>> 27) + (a13 & c14 | ~a13 & c13) + c12 + w14 + 1518500249;
		int c15 = a13 << 30 | a13 >>> 2;
		int a16 = (a15 << 5 | a15 >>> 27) + (a14 & c15 | ~a14 & c14) + c13 + w15 + 1518500249;
		int c16 = a14 << 30 | a14 >>> 2;
		// Message schedule: word t is (w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16]) rotated left by 1. It
		// is computed in batches of 16 just before the rounds that use it.
		int x16 = w0 ^ (w13 ^ w8 ^ w2);
		int w16 = x16 << 1 | x16 >>> 31;
		int x17 = w1 ^ (w14 ^ w9 ^ w3);
		int w17 = x17 << 1 | x17 >>> 31;
		int x18 = w2 ^ (w15 ^ w10 ^ w4);
		int w18 = x18 << 1 | x18 >>> 31;
		int x19 = w3 ^ (w16 ^ w11 ^ w5);
		int w19 = x19 << 1 | x19 >>> 31;
		int x20 = w4 ^ (w17 ^ w12 ^ w6);
		int w20 = x20 << 1 | x20 >>> 31;
		int x21 = w5 ^ (w18 ^ w13 ^ w7);
		int w21 = x21 << 1 | x21 >>> 31;
		int x22 = w6 ^ (w19 ^ w14 ^ w8);
		int w22 = x22 << 1 | x22 >>> 31;
		int x23 = w7 ^ (w20 ^ w15 ^ w9);
		int w23 = x23 << 1 | x23 >>> 31;
		int x24 = w8 ^ (w21 ^ w16 ^ w10);
		int w24 = x24 << 1 | x24 >>> 31;
		int x25 = w9 ^ (w22 ^ w17 ^ w11);
		int w25 = x25 << 1 | x25 >>> 31;
		int x26 = w10 ^ (w23 ^ w18 ^ w12);
		int w26 = x26 << 1 | x26 >>> 31;
		int x27 = w11 ^ (w24 ^ w19 ^ w13);
		int w27 = x27 << 1 | x27 >>> 31;
		int x28 = w12 ^ (w25 ^ w20 ^ w14);
		int w28 = x28 << 1 | x28 >>> 31;
		int x29 = w13 ^ (w26 ^ w21 ^ w15);
		int w29 = x29 << 1 | x29 >>> 31;
		int x30 = w14 ^ (w27 ^ w22 ^ w16);
		int w30 = x30 << 1 | x30 >>> 31;
		int x31 = w15 ^ (w28 ^ w23 ^ w17);
		int w31 = x31 << 1 | x31 >>> 31;
		int a17 = (a16 << 5 | a16 >>> 27) + (a15 & c16 | ~a15 & c15) + c14 + w16 + 1518500249;
		int c17 = a15 << 30 | a15 >>> 2;
		int a18 = (a17 << 5 | a17 >>> 27) + (a16 & c17 | ~a16 & c16) + c15 + w17 + 1518500249;
		int c18 = a16 << 30 | a16 >>> 2;
		int a19 = (a18 << 5 | a18 >>> 27) + (a17 & c18 | ~a17 & c17) + c16 + w18 + 1518500249;
		int c19 = a17 << 30 | a17 >>> 2;
		int a20 = (a19 << 5 | a19 >>> 27) + (a18 & c19 | ~a18 & c18) + c17 + w19 + 1518500249;
		int c20 = a18 << 30 | a18 >>> 2;
		// Rounds 21 to 40 switch to the parity function B ^ C ^ D and a new round constant.
		int a21 = (a20 << 5 | a20 >>> 27) + (a19 ^ c20 ^ c19) + c18 + w20 + 1859775393;
		int c21 = a19 << 30 | a19 >>> 2;
		int a22 = (a21 << 5 | a21 >>> 27) + (a20 ^ c21 ^ c20) + c19 + w21 + 1859775393;
		int c22 = a20 << 30 | a20 >>> 2;
		int a23 = (a22 << 5 | a22 >>> 27) + (a21 ^ c22 ^ c21) + c20 + w22 + 1859775393;
		int c23 = a21 << 30 | a21 >>> 2;
		int a24 = (a23 << 5 | a23 >>> 27) + (a22 ^ c23 ^ c22) + c21 + w23 + 1859775393;
		int c24 = a22 << 30 | a22 >>> 2;
		int a25 = (a24 << 5 | a24 >>> 27) + (a23 ^ c24 ^ c23) + c22 + w24 + 1859775393;
		int c25 = a23 << 30 | a23 >>> 2;
		int a26 = (a25 << 5 | a25 >>> 27) + (a24 ^ c25 ^ c24) + c23 + w25 + 1859775393;
		int c26 = a24 << 30 | a24 >>> 2;
		int a27 = (a26 << 5 | a26 >>> 27) + (a25 ^ c26 ^ c25) + c24 + w26 + 1859775393;
		int c27 = a25 << 30 | a25 >>> 2;
		int a28 = (a27 << 5 | a27 >>> 27) + (a26 ^ c27 ^ c26) + c25 + w27 + 1859775393;
		int c28 = a26 << 30 | a26 >>> 2;
		int a29 = (a28 << 5 | a28 >>> 27) + (a27 ^ c28 ^ c27) + c26 + w28 + 1859775393;
		int c29 = a27 << 30 | a27 >>> 2;
		int a30 = (a29 << 5 | a29 >>> 27) + (a28 ^ c29 ^ c28) + c27 + w29 + 1859775393;
		int c30 = a28 << 30 | a28 >>> 2;
		int a31 = (a30 << 5 | a30 >>> 27) + (a29 ^ c30 ^ c29) + c28 + w30 + 1859775393;
		int c31 = a29 << 30 | a29 >>> 2;
		int a32 = (a31 << 5 | a31 >>> 27) + (a30 ^ c31 ^ c30) + c29 + w31 + 1859775393;
		int c32 = a30 << 30 | a30 >>> 2;
		int x32 = w16 ^ (w29 ^ w24 ^ w18);
		int w32 = x32 << 1 | x32 >>> 31;
		int x33 = w17 ^ (w30 ^ w25 ^ w19);
		int w33 = x33 << 1 | x33 >>> 31;
		int x34 = w18 ^ (w31 ^ w26 ^ w20);
		int w34 = x34 << 1 | x34 >>> 31;
		int x35 = w19 ^ (w32 ^ w27 ^ w21);
		int w35 = x35 << 1 | x35 >>> 31;
		int x36 = w20 ^ (w33 ^ w28 ^ w22);
		int w36 = x36 << 1 | x36 >>> 31;
		int x37 = w21 ^ (w34 ^ w29 ^ w23);
		int w37 = x37 << 1 | x37 >>> 31;
		int x38 = w22 ^ (w35 ^ w30 ^ w24);
		int w38 = x38 << 1 | x38 >>> 31;
		int x39 = w23 ^ (w36 ^ w31 ^ w25);
		int w39 = x39 << 1 | x39 >>> 31;
		int x40 = w24 ^ (w37 ^ w32 ^ w26);
		int w40 = x40 << 1 | x40 >>> 31;
		int x41 = w25 ^ (w38 ^ w33 ^ w27);
		int w41 = x41 << 1 | x41 >>> 31;
		int x42 = w26 ^ (w39 ^ w34 ^ w28);
		int w42 = x42 << 1 | x42 >>> 31;
		int x43 = w27 ^ (w40 ^ w35 ^ w29);
		int w43 = x43 << 1 | x43 >>> 31;
		int x44 = w28 ^ (w41 ^ w36 ^ w30);
		int w44 = x44 << 1 | x44 >>> 31;
		int x45 = w29 ^ (w42 ^ w37 ^ w31);
		int w45 = x45 << 1 | x45 >>> 31;
		int x46 = w30 ^ (w43 ^ w38 ^ w32);
		int w46 = x46 << 1 | x46 >>> 31;
		int x47 = w31 ^ (w44 ^ w39 ^ w33);
		int w47 = x47 << 1 | x47 >>> 31;
		int a33 = (a32 << 5 | a32 >>> 27) + (a31 ^ c32 ^ c31) + c30 + w32 + 1859775393;
		int c33 = a31 << 30 | a31 >>> 2;
		int a34 = (a33 << 5 | a33 >>> 27) + (a32 ^ c33 ^ c32) + c31 + w33 + 1859775393;
		int c34 = a32 << 30 | a32 >>> 2;
		int a35 = (a34 << 5 | a34 >>> 27) + (a33 ^ c34 ^ c33) + c32 + w34 + 1859775393;
		int c35 = a33 << 30 | a33 >>> 2;
		int a36 = (a35 << 5 | a35 >>> 27) + (a34 ^ c35 ^ c34) + c33 + w35 + 1859775393;
		int c36 = a34 << 30 | a34 >>> 2;
		int a37 = (a36 << 5 | a36 >>> 27) + (a35 ^ c36 ^ c35) + c34 + w36 + 1859775393;
		int c37 = a35 << 30 | a35 >>> 2;
		int a38 = (a37 << 5 | a37 >>> 27) + (a36 ^ c37 ^ c36) + c35 + w37 + 1859775393;
		int c38 = a36 << 30 | a36 >>> 2;
		int a39 = (a38 << 5 | a38 >>> 27) + (a37 ^ c38 ^ c37) + c36 + w38 + 1859775393;
		int c39 = a37 << 30 | a37 >>> 2;
		int a40 = (a39 << 5 | a39 >>> 27) + (a38 ^ c39 ^ c38) + c37 + w39 + 1859775393;
		int c40 = a38 << 30 | a38 >>> 2;
		// Rounds 41 to 60 use the majority function, which sets each bit that at least two of B, C
		// and D have set, with a third round constant.
		int a41 = (a40 << 5 | a40 >>> 27) + (a39 & c40 | a39 & c39 | c40 & c39) + c38 + w40 - 1894007588;
		int c41 = a39 << 30 | a39 >>> 2;
		int a42 = (a41 << 5 | a41 >>> 27) + (a40 & c41 | a40 & c40 | c41 & c40) + c39 + w41 - 1894007588;
		int c42 = a40 << 30 | a40 >>> 2;
		int a43 = (a42 << 5 | a42 >>> 27) + (a41 & c42 | a41 & c41 | c42 & c41) + c40 + w42 - 1894007588;
		int c43 = a41 << 30 | a41 >>> 2;
		int a44 = (a43 << 5 | a43 >>> 27) + (a42 & c43 | a42 & c42 | c43 & c42) + c41 + w43 - 1894007588;
		int c44 = a42 << 30 | a42 >>> 2;
		int a45 = (a44 << 5 | a44 >>> 27) + (a43 & c44 | a43 & c43 | c44 & c43) + c42 + w44 - 1894007588;
		int c45 = a43 << 30 | a43 >>> 2;
		int a46 = (a45 << 5 | a45 >>> 27) + (a44 & c45 | a44 & c44 | c45 & c44) + c43 + w45 - 1894007588;
		int c46 = a44 << 30 | a44 >>> 2;
		int a47 = (a46 << 5 | a46 >>> 27) + (a45 & c46 | a45 & c45 | c46 & c45) + c44 + w46 - 1894007588;
		int c47 = a45 << 30 | a45 >>> 2;
		int a48 = (a47 << 5 | a47 >>> 27) + (a46 & c47 | a46 & c46 | c47 & c46) + c45 + w47 - 1894007588;
		int c48 = a46 << 30 | a46 >>> 2;
		int x48 = w32 ^ (w45 ^ w40 ^ w34);
		int w48 = x48 << 1 | x48 >>> 31;
		int x49 = w33 ^ (w46 ^ w41 ^ w35);
		int w49 = x49 << 1 | x49 >>> 31;
		int x50 = w34 ^ (w47 ^ w42 ^ w36);
		int w50 = x50 << 1 | x50 >>> 31;
		int x51 = w35 ^ (w48 ^ w43 ^ w37);
		int w51 = x51 << 1 | x51 >>> 31;
		int x52 = w36 ^ (w49 ^ w44 ^ w38);
		int w52 = x52 << 1 | x52 >>> 31;
		int x53 = w37 ^ (w50 ^ w45 ^ w39);
		int w53 = x53 << 1 | x53 >>> 31;
		int x54 = w38 ^ (w51 ^ w46 ^ w40);
		int w54 = x54 << 1 | x54 >>> 31;
		int x55 = w39 ^ (w52 ^ w47 ^ w41);
		int w55 = x55 << 1 | x55 >>> 31;
		int x56 = w40 ^ (w53 ^ w48 ^ w42);
		int w56 = x56 << 1 | x56 >>> 31;
		int x57 = w41 ^ (w54 ^ w49 ^ w43);
		int w57 = x57 << 1 | x57 >>> 31;
		int x58 = w42 ^ (w55 ^ w50 ^ w44);
		int w58 = x58 << 1 | x58 >>> 31;
		int x59 = w43 ^ (w56 ^ w51 ^ w45);
		int w59 = x59 << 1 | x59 >>> 31;
		int x60 = w44 ^ (w57 ^ w52 ^ w46);
		int w60 = x60 << 1 | x60 >>> 31;
		int x61 = w45 ^ (w58 ^ w53 ^ w47);
		int w61 = x61 << 1 | x61 >>> 31;
		int x62 = w46 ^ (w59 ^ w54 ^ w48);
		int w62 = x62 << 1 | x62 >>> 31;
		int x63 = w47 ^ (w60 ^ w55 ^ w49);
		int w63 = x63 << 1 | x63 >>> 31;
		int a49 = (a48 << 5 | a48 >>> 27) + (a47 & c48 | a47 & c47 | c48 & c47) + c46 + w48 - 1894007588;
		int c49 = a47 << 30 | a47 >>> 2;
		int a50 = (a49 << 5 | a49 >>> 27) + (a48 & c49 | a48 & c48 | c49 & c48) + c47 + w49 - 1894007588;
		int c50 = a48 << 30 | a48 >>> 2;
		int a51 = (a50 << 5 | a50 >>> 27) + (a49 & c50 | a49 & c49 | c50 & c49) + c48 + w50 - 1894007588;
		int c51 = a49 << 30 | a49 >>> 2;
		int a52 = (a51 << 5 | a51 >>> 27) + (a50 & c51 | a50 & c50 | c51 & c50) + c49 + w51 - 1894007588;
		int c52 = a50 << 30 | a50 >>> 2;
		int a53 = (a52 << 5 | a52 >>> 27) + (a51 & c52 | a51 & c51 | c52 & c51) + c50 + w52 - 1894007588;
		int c53 = a51 << 30 | a51 >>> 2;
		int a54 = (a53 << 5 | a53 >>> 27) + (a52 & c53 | a52 & c52 | c53 & c52) + c51 + w53 - 1894007588;
		int c54 = a52 << 30 | a52 >>> 2;
		int a55 = (a54 << 5 | a54 >>> 27) + (a53 & c54 | a53 & c53 | c54 & c53) + c52 + w54 - 1894007588;
		int c55 = a53 << 30 | a53 >>> 2;
		int a56 = (a55 << 5 | a55 >>> 27) + (a54 & c55 | a54 & c54 | c55 & c54) + c53 + w55 - 1894007588;
		int c56 = a54 << 30 | a54 >>> 2;
		int a57 = (a56 << 5 | a56 >>> 27) + (a55 & c56 | a55 & c55 | c56 & c55) + c54 + w56 - 1894007588;
		int c57 = a55 << 30 | a55 >>> 2;
		int a58 = (a57 << 5 | a57 >>> 27) + (a56 & c57 | a56 & c56 | c57 & c56) + c55 + w57 - 1894007588;
		int c58 = a56 << 30 | a56 >>> 2;
		int a59 = (a58 << 5 | a58 >>> 27) + (a57 & c58 | a57 & c57 | c58 & c57) + c56 + w58 - 1894007588;
		int c59 = a57 << 30 | a57 >>> 2;
		int a60 = (a59 << 5 | a59 >>> 27) + (a58 & c59 | a58 & c58 | c59 & c58) + c57 + w59 - 1894007588;
		int c60 = a58 << 30 | a58 >>> 2;
		// Rounds 61 to 80 return to the parity function with the last round constant.
		int a61 = (a60 << 5 | a60 >>> 27) + (a59 ^ c60 ^ c59) + c58 + w60 - 899497514;
		int c61 = a59 << 30 | a59 >>> 2;
		int a62 = (a61 << 5 | a61 >>> 27) + (a60 ^ c61 ^ c60) + c59 + w61 - 899497514;
		int c62 = a60 << 30 | a60 >>> 2;
		int a63 = (a62 << 5 | a62 >>> 27) + (a61 ^ c62 ^ c61) + c60 + w62 - 899497514;
		int c63 = a61 << 30 | a61 >>> 2;
		int a64 = (a63 << 5 | a63 >>> 27) + (a62 ^ c63 ^ c62) + c61 + w63 - 899497514;
		int c64 = a62 << 30 | a62 >>> 2;
		int x64 = w48 ^ (w61 ^ w56 ^ w50);
		int w64 = x64 << 1 | x64 >>> 31;
		int x65 = w49 ^ (w62 ^ w57 ^ w51);
		int w65 = x65 << 1 | x65 >>> 31;
		int x66 = w50 ^ (w63 ^ w58 ^ w52);
		int w66 = x66 << 1 | x66 >>> 31;
		int x67 = w51 ^ (w64 ^ w59 ^ w53);
		int w67 = x67 << 1 | x67 >>> 31;
		int x68 = w52 ^ (w65 ^ w60 ^ w54);
		int w68 = x68 << 1 | x68 >>> 31;
		int x69 = w53 ^ (w66 ^ w61 ^ w55);
		int w69 = x69 << 1 | x69 >>> 31;
		int x70 = w54 ^ (w67 ^ w62 ^ w56);
		int w70 = x70 << 1 | x70 >>> 31;
		int x71 = w55 ^ (w68 ^ w63 ^ w57);
		int w71 = x71 << 1 | x71 >>> 31;
		int x72 = w56 ^ (w69 ^ w64 ^ w58);
		int w72 = x72 << 1 | x72 >>> 31;
		int x73 = w57 ^ (w70 ^ w65 ^ w59);
		int w73 = x73 << 1 | x73 >>> 31;
		int x74 = w58 ^ (w71 ^ w66 ^ w60);
		int w74 = x74 << 1 | x74 >>> 31;
		int x75 = w59 ^ (w72 ^ w67 ^ w61);
		int w75 = x75 << 1 | x75 >>> 31;
		int x76 = w60 ^ (w73 ^ w68 ^ w62);
		int w76 = x76 << 1 | x76 >>> 31;
		int x77 = w61 ^ (w74 ^ w69 ^ w63);
		int w77 = x77 << 1 | x77 >>> 31;
		int x78 = w62 ^ (w75 ^ w70 ^ w64);
		int w78 = x78 << 1 | x78 >>> 31;
		int x79 = w63 ^ (w76 ^ w71 ^ w65);
		int w79 = x79 << 1 | x79 >>> 31;
		int a65 = (a64 << 5 | a64 >>> 27) + (a63 ^ c64 ^ c63) + c62 + w64 - 899497514;
		int c65 = a63 << 30 | a63 >>> 2;
		int a66 = (a65 << 5 | a65 >>> 27) + (a64 ^ c65 ^ c64) + c63 + w65 - 899497514;
		int c66 = a64 << 30 | a64 >>> 2;
		int a67 = (a66 << 5 | a66 >>> 27) + (a65 ^ c66 ^ c65) + c64 + w66 - 899497514;
		int c67 = a65 << 30 | a65 >>> 2;
		int a68 = (a67 << 5 | a67 >>> 27) + (a66 ^ c67 ^ c66) + c65 + w67 - 899497514;
		int c68 = a66 << 30 | a66 >>> 2;
		int a69 = (a68 << 5 | a68 >>> 27) + (a67 ^ c68 ^ c67) + c66 + w68 - 899497514;
		int c69 = a67 << 30 | a67 >>> 2;
		int a70 = (a69 << 5 | a69 >>> 27) + (a68 ^ c69 ^ c68) + c67 + w69 - 899497514;
		int c70 = a68 << 30 | a68 >>> 2;
		int a71 = (a70 << 5 | a70 >>> 27) + (a69 ^ c70 ^ c69) + c68 + w70 - 899497514;
		int c71 = a69 << 30 | a69 >>> 2;
		int a72 = (a71 << 5 | a71 >>> 27) + (a70 ^ c71 ^ c70) + c69 + w71 - 899497514;
		int c72 = a70 << 30 | a70 >>> 2;
		int a73 = (a72 << 5 | a72 >>> 27) + (a71 ^ c72 ^ c71) + c70 + w72 - 899497514;
		int c73 = a71 << 30 | a71 >>> 2;
		int a74 = (a73 << 5 | a73 >>> 27) + (a72 ^ c73 ^ c72) + c71 + w73 - 899497514;
		int c74 = a72 << 30 | a72 >>> 2;
		int a75 = (a74 << 5 | a74 >>> 27) + (a73 ^ c74 ^ c73) + c72 + w74 - 899497514;
		int c75 = a73 << 30 | a73 >>> 2;
		int a76 = (a75 << 5 | a75 >>> 27) + (a74 ^ c75 ^ c74) + c73 + w75 - 899497514;
		int c76 = a74 << 30 | a74 >>> 2;
		int a77 = (a76 << 5 | a76 >>> 27) + (a75 ^ c76 ^ c75) + c74 + w76 - 899497514;
		int c77 = a75 << 30 | a75 >>> 2;
		int a78 = (a77 << 5 | a77 >>> 27) + (a76 ^ c77 ^ c76) + c75 + w77 - 899497514;
		int c78 = a76 << 30 | a76 >>> 2;
		int a79 = (a78 << 5 | a78 >>> 27) + (a77 ^ c78 ^ c77) + c76 + w78 - 899497514;
		int c79 = a77 << 30 | a77 >>> 2;
		int a80 = (a79 << 5 | a79 >>> 27) + (a78 ^ c79 ^ c78) + c77 + w79 - 899497514;
		int c80 = a78 << 30 | a78 >>> 2;
		// Final feed-forward adds each working value to its initial hash word. out0 to out4 are
		// the five result words, with out0 the most significant.
		int out0 = a80 + 1732584193;
		int out1 = a79 - 271733879;
		int out2 = c80 - 1732584194;
		int out3 = c79 + 271733878;
		int out4 = c78 - 1009589776;
		// The sixteen block words, which carry state and entropy, are zeroed once the compression
		// is finished.
		w0 = 0;
		w1 = 0;
		w2 = 0;
		w3 = 0;
		w4 = 0;
		w5 = 0;
		w6 = 0;
		w7 = 0;
		w8 = 0;
		w9 = 0;
		w10 = 0;
		w11 = 0;
		w12 = 0;
		w13 = 0;
		w14 = 0;
		w15 = 0;
		// Serialized big-endian with out0 first; this is the byte order the known answer tests
		// compare against.
		byte[] output = new byte[20];
		output[0] = (byte) (out0 >>> 24);
		output[1] = (byte) (out0 >>> 16);
		output[2] = (byte) (out0 >>> 8);
		output[3] = (byte) out0;
		output[4] = (byte) (out1 >>> 24);
		output[5] = (byte) (out1 >>> 16);
		output[6] = (byte) (out1 >>> 8);
		output[7] = (byte) out1;
		output[8] = (byte) (out2 >>> 24);
		output[9] = (byte) (out2 >>> 16);
		output[10] = (byte) (out2 >>> 8);
		output[11] = (byte) out2;
		output[12] = (byte) (out3 >>> 24);
		output[13] = (byte) (out3 >>> 16);
		output[14] = (byte) (out3 >>> 8);
		output[15] = (byte) out3;
		output[16] = (byte) (out4 >>> 24);
		output[17] = (byte) (out4 >>> 16);
		output[18] = (byte) (out4 >>> 8);
		output[19] = (byte) out4;
		// state = (1 + state + output) mod 2^512
		long carry = 1L + (0xffffffffL & out4) + (0xffffffffL & this.state[15]);
		this.state[15] = (int) carry;
		carry = (carry >>> 32) + ((0xffffffffL & out3) + (0xffffffffL & this.state[14]));
		this.state[14] = (int) carry;
		carry = (carry >>> 32) + ((0xffffffffL & out2) + (0xffffffffL & this.state[13]));
		this.state[13] = (int) carry;
		carry = (carry >>> 32) + ((0xffffffffL & out1) + (0xffffffffL & this.state[12]));
		this.state[12] = (int) carry;
		carry = (carry >>> 32) + ((0xffffffffL & out0) + (0xffffffffL & this.state[11]));
		this.state[11] = (int) carry;
		// Above word 11 the output adds nothing, and the largest sum, 1 + 2*(2^32-1), leaves a
		// carry of at most 1 to propagate.
		carry >>>= 32;
		// The output words are cleared here; the returned array still holds their bytes.
		out0 = 0;
		out1 = 0;
		out2 = 0;
		out3 = 0;
		out4 = 0;
		if (carry == 0L) {
			return output;
		}

		carry = 0L;
		// Ripples the carry upward by incrementing. A word that becomes 0 wrapped from 0xFFFFFFFF
		// and passes the carry on; any other value ends the ripple. A carry out of state[0] is
		// lost, which keeps the state mod 2^512.
		++this.state[10];
		if (this.state[10] != 0) {
			return output;
		}

		++this.state[9];
		if (this.state[9] != 0) {
			return output;
		}

		++this.state[8];
		if (this.state[8] != 0) {
			return output;
		}

		++this.state[7];
		if (this.state[7] != 0) {
			return output;
		}

		++this.state[6];
		if (this.state[6] != 0) {
			return output;
		}

		++this.state[5];
		if (this.state[5] != 0) {
			return output;
		}

		++this.state[4];
		if (this.state[4] != 0) {
			return output;
		}

		++this.state[3];
		if (this.state[3] != 0) {
			return output;
		}

		++this.state[2];
		if (this.state[2] != 0) {
			return output;
		}

		++this.state[1];
		if (this.state[1] != 0) {
			return output;
		}

		++this.state[0];
		return output;
	}

	/**
	 * The 20 comes from the five 32-bit result words that nextBlock writes out, so the two must
	 * change together.
	 */
	@Override
	int getBlockSize() {
		// Each nextBlock call yields one 20-byte SHA-1 output.
		return 20;
	}

	/**
	 * Reads the current pointer position through reflection on java.awt.MouseInfo and
	 * PointerInfo.getLocation, returning the location object or null. Any exception, including
	 * getClass throwing on a null PointerInfo, turns hasPointer off, so later nextBlock calls stop
	 * asking.
	 */
	private Object getPointerLocation() {
		Object location = null;

		try {
			Class mouseInfoClass = Class.forName("java.awt.MouseInfo");
			Method getPointerInfo = mouseInfoClass.getMethod("getPointerInfo");
			// getPointerInfo is static, so Method.invoke ignores whatever object is passed as the
			// target.
			Object pointerInfo = getPointerInfo.invoke(getPointerInfo);
			Class pointerInfoClass = pointerInfo.getClass();
			Method getLocation = pointerInfoClass.getMethod("getLocation");
			location = getLocation.invoke(pointerInfo);
		} catch (Exception e) {
			this.hasPointer = false;
		}

		return location;
	}

	/**
	 * Reads a public field by name through reflection and unboxes it as an Integer. A missing
	 * field, an access failure, a null target or a value that is not an Integer all yield 0, so
	 * the caller adds nothing for that term.
	 */
	private int readIntField(Object target, String fieldName) {
		try {
			Class targetClass = target.getClass();
			Field field = targetClass.getField(fieldName);
			Object value = field.get(target);
			return ((Integer) value).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Requires at least 64 bytes and loads only the first 64 as sixteen big-endian words; further
	 * bytes are ignored. The caller's array is wiped in finally, whether loading succeeds or the
	 * length check throws. The digest is created only after the state is set, so on failure
	 * neither field is assigned.
	 */
	private void initState(byte[] seed) throws IllegalArgumentException {
		try {
			if (seed == null || seed.length < 64) {
				throw new IllegalArgumentException("'seed' must contain at least 64 bytes of data");
			}

			this.state = new int[16];
			this.state[0] = seed[0] << 24 | (seed[1] & 255) << 16 | (seed[2] & 255) << 8 | seed[3] & 255;
			this.state[1] = seed[4] << 24 | (seed[5] & 255) << 16 | (seed[6] & 255) << 8 | seed[7] & 255;
			this.state[2] = seed[8] << 24 | (seed[9] & 255) << 16 | (seed[10] & 255) << 8 | seed[11] & 255;
			this.state[3] = seed[12] << 24 | (seed[13] & 255) << 16 | (seed[14] & 255) << 8 | seed[15] & 255;
			this.state[4] = seed[16] << 24 | (seed[17] & 255) << 16 | (seed[18] & 255) << 8 | seed[19] & 255;
			this.state[5] = seed[20] << 24 | (seed[21] & 255) << 16 | (seed[22] & 255) << 8 | seed[23] & 255;
			this.state[6] = seed[24] << 24 | (seed[25] & 255) << 16 | (seed[26] & 255) << 8 | seed[27] & 255;
			this.state[7] = seed[28] << 24 | (seed[29] & 255) << 16 | (seed[30] & 255) << 8 | seed[31] & 255;
			this.state[8] = seed[32] << 24 | (seed[33] & 255) << 16 | (seed[34] & 255) << 8 | seed[35] & 255;
			this.state[9] = seed[36] << 24 | (seed[37] & 255) << 16 | (seed[38] & 255) << 8 | seed[39] & 255;
			this.state[10] = seed[40] << 24 | (seed[41] & 255) << 16 | (seed[42] & 255) << 8 | seed[43] & 255;
			this.state[11] = seed[44] << 24 | (seed[45] & 255) << 16 | (seed[46] & 255) << 8 | seed[47] & 255;
			this.state[12] = seed[48] << 24 | (seed[49] & 255) << 16 | (seed[50] & 255) << 8 | seed[51] & 255;
			this.state[13] = seed[52] << 24 | (seed[53] & 255) << 16 | (seed[54] & 255) << 8 | seed[55] & 255;
			this.state[14] = seed[56] << 24 | (seed[57] & 255) << 16 | (seed[58] & 255) << 8 | seed[59] & 255;
			this.state[15] = seed[60] << 24 | (seed[61] & 255) << 16 | (seed[62] & 255) << 8 | seed[63] & 255;
		} finally {
			SecureUtils.wipe(seed);
			seed = null;
		}

		// This digest serves engineSetSeed and the reseed step; the state words themselves never
		// pass through it.
		this.digest = new SHA512();
	}
}
