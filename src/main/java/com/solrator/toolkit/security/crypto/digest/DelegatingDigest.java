package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;

/**
 * Base of the software digests: each hands its work on to another implementation of the same
 * algorithm, the JDK's own (provider "SUN", asked for by name so that a provider installed ahead
 * of it is never used) or Bouncy Castle's where the JDK has none.
 */
abstract class DelegatingDigest extends MessageDigest implements Cloneable
{
	/**
	 * Not final, because clone replaces it with a copy so that the original and the clone never
	 * share digest state.
	 */
	private MessageDigest digest;

	DelegatingDigest(final String algorithmName, final MessageDigest digest)
	{
		super(algorithmName);
		this.digest = digest;
	}

	/** @return the JDK's implementation of the digest */
	static MessageDigest jdkDigest(final String algorithmName)
	{
		try {
			// Naming the provider skips any provider installed ahead of it.
			return MessageDigest.getInstance(algorithmName, "SUN");
		} catch (final NoSuchAlgorithmException e) {
			// The unchecked ProviderException lets subclass constructors call this without
			// declaring checked exceptions.
			throw new ProviderException("The JDK does not provide " + algorithmName, e);
		} catch (final NoSuchProviderException e) {
			throw new ProviderException("The JDK's provider SUN is not installed", e);
		}
	}

	@Override
	protected void engineUpdate(final byte input)
	{
		this.digest.update(input);
	}

	@Override
	protected void engineUpdate(final byte[] input, final int offset, final int len)
	{
		// The permission check runs before any bytes reach the delegate.
		SecurityEngine.assertCryptoOperationsAllowed();
		this.digest.update(input, offset, len);
	}

	@Override
	protected byte[] engineDigest()
	{
		// The check runs before finishing, and digest() on the delegate also resets it for the
		// next message.
		SecurityEngine.assertCryptoOperationsAllowed();
		return this.digest.digest();
	}

	@Override
	protected void engineReset()
	{
		this.digest.reset();
	}

	@Override
	protected int engineGetDigestLength()
	{
		return this.digest.getDigestLength();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies the field by reference, so the next line must replace it. A
		// CloneNotSupportedException from the delegate propagates.
		final DelegatingDigest copy = (DelegatingDigest) super.clone();
		copy.digest = (MessageDigest) this.digest.clone();
		return copy;
	}
}
