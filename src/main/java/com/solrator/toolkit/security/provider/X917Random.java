package com.solrator.toolkit.security.provider;

import iaik.security.random.RandomException;
import iaik.security.random.SecRandom;

public class X917Random extends SecRandom {

	@Override
	protected void engineSetSeed(byte[] seed) {
		// The engine is static, so every instance locks the same object.
		synchronized (engine) {
			engine.setSeedBytes(seed);
		}
	}

	/**
	 * Fills the given array with pseudo random bytes.
	 * 
	 * @see java.security.SecureRandomSpi#engineNextBytes(byte[])
	 * @param result
	 *            the array to fill.
	 */
	@Override
	protected void engineNextBytes(byte[] result) {
		synchronized (engine) {
			engine.nextRandomBytes(result);
		}
	}

	/**
	 * Generate a pseudo random byte array. The method does not return a constant
	 * public byte array.
	 * 
	 * @see java.security.SecureRandomSpi#engineGenerateSeed(int)
	 * @param numBytes
	 *            the number of seed bytes to generate.
	 * @return the generated seed bytes;
	 */
    protected byte[] engineGenerateSeed(int numBytes)
    {
    	synchronized (engine) {
    		return engine.generateSeedBytes(numBytes);
    	}
    }

    /**
     * All instances share one engine; only the first constructor to run creates it, and later
     * constructors leave it and its seed as they are.
     */
    public X917Random() throws RandomException {
    	synchronized (m_sync) {
        	if (engine == null)
        		engine = new Des3SeedEngine(this);
    	}
    }

    /**
     * The master seed only takes effect if no engine has been created yet.
     */
    X917Random(byte[] masterSeed) throws RandomException {
    	synchronized (m_sync) {
        	if (engine == null) {
        		engine = new Des3SeedEngine(this, masterSeed);
        		this.seeded = true;
        	}
    	}
    }
    
    private static Des3SeedEngine engine;
}
