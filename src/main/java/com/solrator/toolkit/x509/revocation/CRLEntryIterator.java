package com.solrator.toolkit.x509.revocation;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the CRLs of a CRLEntryList. Entries that have been in the cache longer than the
 * owner's cache entry lifetime are removed from the list as they are met and never returned.
 */
final class CRLEntryIterator implements Iterator
{
	final CachedCRLRS owner;

	private Iterator entries;

	private InternalCRL next;

	CRLEntryIterator (CachedCRLRS owner, Iterator entries)
	{
		this.owner = owner;
		this.entries = entries;
	}

	@Override
	public boolean hasNext ()
	{
		// The found CRL is held in next, so repeated hasNext calls do not advance or skip entries.
		if (this.next != null)
			return true;

		long now = System.currentTimeMillis();
		while (this.entries.hasNext())
		{
			CRLEntry entry = (CRLEntry) this.entries.next();
			// An entry is dropped only when its age strictly exceeds the lifetime. With a lifetime
			// of 3600000 ms, an entry cached 3600001 ms ago is removed.
			if (now - entry.getCachedTime() > this.owner.getCacheEntryLifetime())
			{
				if (RevocationStore.log.isFineTraceEnabled())
					RevocationStore.log.trace("CachedCRLRS: CRL (" + entry.getCrl().describe() + ") expired from the Memory CRL Cache");
				// Removal goes through the underlying iterator, so the expired entry leaves the
				// owner's list itself.
				this.entries.remove();
				continue;
			}
			this.next = entry.getCrl();
			return true;
		}
		return false;
	}

	@Override
	public Object next ()
	{
		// Calling hasNext here lets next() work without a preceding hasNext().
		if (!hasNext())
			throw new NoSuchElementException();
		InternalCRL crl = this.next;
		// Clearing next makes the following call look ahead again.
		this.next = null;
		return crl;
	}

} // class CRLEntryIterator
