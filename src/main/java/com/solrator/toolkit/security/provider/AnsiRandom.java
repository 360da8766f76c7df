package com.solrator.toolkit.security.provider;

import iaik.security.random.RandomException;
import iaik.security.random.SecRandom;

/** Pseudo random number generator whose instances all delegate to a single engine, created on first use and shared
 * by every instance.
 * 
 * <pre>
 * Code Example:
 *    AnsiRandom rnd = new AnsiRandom(); // Create secure random object
 *    byte[] someRandomBytes = new byte[10]; // Create array to store random bytes
 *    rnd.nextBytes(someRandomBytes); // Populate the array with random bytes
 * </pre> */
public class AnsiRandom
	extends SecRandom {

	/** Engine shared by all instances.
	 */
	private static AesSeedEngine sharedEngine = null;

	public AnsiRandom()
		throws RandomException {

		super();
		// Creation of the shared engine and the license check run under the lock shared with
		// SecRandom, so concurrent constructors build only one engine.
		synchronized (SecRandom.m_sync) {
			if (sharedEngine == null) {
				sharedEngine = new AesSeedEngine(this);
			}
			Entrust.verifyLicense();
		}
	}

	@Override
	protected void engineSetSeed(byte[] seed) {
		// Every instance locks the same shared engine, so calls from different instances are
		// serialized against each other.
		synchronized (this.sharedEngine) {
			this.sharedEngine.setSeedBytes(seed);
		}
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		synchronized (this.sharedEngine) {
			this.sharedEngine.nextRandomBytes(bytes);
		}
	}

	protected byte[] engineGenerateSeed(int numBytes) {
		synchronized (this.sharedEngine) {
			return (this.sharedEngine.generateSeedBytes(numBytes));
		}
	}

}
