package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.x509.extensions.DeltaCRLIndicator;
import com.solrator.toolkit.x509.extensions.IssuingDistributionPoint;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A container for one or more CRLEntry objects.
 */
final class CRLEntryList
{
	private Collection entries;

	final CachedCRLRS owner;

	/**
	 * A list is never empty: it starts with the CRL it was created for.
	 */
	CRLEntryList (CachedCRLRS owner, InternalCRL crl)
	{
		this.owner = owner;
		this.entries = new LinkedList();
		this.entries.add( new CRLEntry(owner, crl) );
	}

	Iterator iterator ()
	{
		return new CRLEntryIterator(this.owner, this.entries.iterator());
	}

	int size ()
	{
		return this.entries.size();
	}

	/**
	 * Adds this CRLEntry to the internal collection.
	 * processes the scenario where we get a newer version
	 * of a CRL.
	 */
	void addCRL (InternalCRL crl)
	{
		Iterator it = this.entries.iterator();
		while( it.hasNext() )
		{
			CRLEntry entry = (CRLEntry)(it.next());
			InternalCRL entryCRL = entry.getCrl();

			// At most one entry per series; a same-series CRL that is older or equal is dropped.
			if ( isSameSeries(crl, entryCRL) ) //same series CRLs
			{
				//check if it's fresher than what's cached
				if ( crl.getThisUpdate().after( entryCRL.getThisUpdate() ) )
				{
					// The newer CRL replaces the old one; the return right after avoids using the
					// iterator again after add.
					it.remove(); //remove old one
					this.entries.add( new CRLEntry(owner, crl) );
				}
				return;

			} // if

		} // while ...

		//separate series CRL
		this.entries.add( new CRLEntry(owner, crl) );

	}

	/**
	 * checks the issuer, delta and distribution parts of the
	 * two CRLs.
	 */
	private boolean isSameSeries (InternalCRL crl, InternalCRL entry)
	{
		if ( !crl.getIssuerDN().equals( entry.getIssuerDN() ) )
			return false;

		// A full CRL and a delta CRL never share a series, because only one of them has an
		// indicator.
		if ( !sameDeltaIndicator(crl.getDeltaIndicator(), entry.getDeltaIndicator()) )
			return false;

		return sameDistributionPoint(crl.getDistributionPoint(),
			entry.getDistributionPoint());
	}

	/**
	 * returns true if the distributionPoints are the same
	 * @param dp1		the first distributionPoint
	 * @param dp2		the second distributionPoint
	 * @return		true if same distributionPoint, false otherwise
	 */
	private final boolean sameDistributionPoint(IssuingDistributionPoint dp1,
		IssuingDistributionPoint dp2)
	{
		if (dp1 == dp2)
			return true;

		if (dp1 == null)
			return false;

		if (dp2 == null)
			return false;

		return (dp1.equals(dp2));
	}


	/**
	 * returns true if both delta indicators have the same base CRL number
	 */
	private final boolean sameDeltaIndicator(DeltaCRLIndicator d1, DeltaCRLIndicator d2)
	{
		// Reference equality also covers the case where both are null, meaning both are full CRLs.
		if (d1 == d2)
			return true;

		if (d1 == null)
			return false;

		if (d2 == null)
			return false;

		BigInteger l1 = d1.getBaseCRLNumber();
		BigInteger l2 = d2.getBaseCRLNumber();

		// Deltas with the same base CRL number count as one series; a newer delta replaces the
		// older.
		return l1.equals(l2);
	}

} // class CRLEntryList
