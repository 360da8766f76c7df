package com.solrator.toolkit.security.crypto.random;

import java.security.SecureRandom;

/**
 * A class which collects seed data from a named <code>SecureRandom</code>
 * implementation.
 */
class SecureRandomSeedCollector
	extends SeedSource
{
	private String algorithm;
	private String provider;

	SecureRandomSeedCollector(String algorithm,String provider)
	{
		this.algorithm = algorithm;
		this.provider = provider;
	}

	/**
	 * Adds 64 bytes from nextBytes and 64 from generateSeed, both with zero credit. They feed the
	 * digest but never raise totalLength.
	 */
	public void run()
	{
		SecureRandom random = null;
		try
		{
			random = SecureRandom.getInstance(this.algorithm,this.provider);
		}
		catch (Exception e)
		{
			// An unknown algorithm or provider leaves only the error text.
			this.addString(e.toString());
			return;
		}
		byte[] initial = null;
		byte[] generated = null;

		//feed in 64 bytes of initial data
		initial = new byte[64];
		random.nextBytes(initial);
		this.addChunk(initial,0);

		//generate 64 bytes of data
		generated = random.generateSeed(64);
		this.addChunk(generated,0);
	}
}
