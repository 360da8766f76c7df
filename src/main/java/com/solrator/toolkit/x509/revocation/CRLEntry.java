package com.solrator.toolkit.x509.revocation;

/**
 * A cached CRL together with the time when it was cached.
 */
final class CRLEntry
{
	/**
	 * crl represented by this entry
	 */
	private InternalCRL crl;

	/**
	 * time when the cache entry was created
	 */
	private long cachedTime;

	/**
	 * Owner of this CRLEntry object
	 */
	final CachedCRLRS owner;

	CRLEntry (CachedCRLRS owner, InternalCRL crl)
	{
		this.owner = owner;
		this.crl = crl;
		// Set once at construction; replacing a CRL creates a new entry with a fresh time.
		this.cachedTime = System.currentTimeMillis();
	}

	InternalCRL getCrl ()
	{
		return this.crl;
	}

	long getCachedTime ()
	{
		return this.cachedTime;
	}

} // class CRLEntry
