package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A revocation store that caches CRLs in memory, keyed by distribution point
 * name.
 * 
 */
public final class CachedCRLRS extends RevocationStore {

    /*
     * Table of objects for CachedCRLRS is : Key= GeneralName, represents the
     * distribution point name entry; Value = CRLEntryList which holds the CRLs
     * stored under that name
     */

    /**
     * the default length of time in milliseconds that a cache entry should
     * remain in the memory cache.
     *
     */
    public long DEFAULT_CACHE_ENTRY_LIFETIME = 2 * 60 * 60 * 1000;

    /**
     * a HashMap of CRLEntryLists with GeneralName objects as keys
     */
    private Map cache;

    /**
     * This uses the instance default declared above: 2 * 60 * 60 * 1000 = 7,200,000 ms, which is
     * two hours.
     */
    private long entryLifetime = DEFAULT_CACHE_ENTRY_LIFETIME;

    private boolean disabled;

    /**
     * Returns the short class name of this revocation store.
     */
    @Override
    String getLogPrefix() {
        return "CachedCRLRS";
    }

    /**
     * Constructs a new CRL cache.
     * 
     * @param validationInfo
     *            Validation Info
     *
     */
    public CachedCRLRS(final ValidationInfo validationInfo) {
        super(validationInfo);
        // Every access to this map synchronizes on the map object itself.
        cache = new HashMap(100);
    }

    /**
     * Returns all the CRLs currently in the cache together with their
     * distribution point names
     * 
     * @return array of distribution point and CRL pairs
     *
     */
    public DistPointAndCRL[] getCRLs() {
        final List list = new LinkedList();

        // The lock is held for the whole walk, so no CRL can be added or removed while the
        // snapshot array is being built.
        synchronized (cache) {
            for (Object o : cache.entrySet()) {
                final Map.Entry entry = (Map.Entry) o;
                final GeneralName distPoint = (GeneralName) entry.getKey();
                final Iterator crlsForDPName = ((CRLEntryList) entry.getValue()).iterator();

                // A single GeneralNames object wrapping one name is shared by every pair built for
                // that distribution point.
                final GeneralNames names = new GeneralNames(distPoint);

                while (crlsForDPName.hasNext()) {
                    final InternalCRL crl = (InternalCRL) crlsForDPName.next();
                    final DistPointAndCRL dpCrlEntry = new DistPointAndCRL(names, crl);
                    list.add(dpCrlEntry);
                }
            }
        }

        // Return the array of CRLs that were in the cache
        return (DistPointAndCRL[]) list.toArray(new DistPointAndCRL[list.size()]);
    }

    /**
     * Returns the length of time in milliseconds that a cache entry should
     * remain in the memory cache.
     *
     * @return long
     * @see #setCacheEntryLifetime(long)
     */
    public long getCacheEntryLifetime() {
        return entryLifetime;
    }

    /**
     * Sets the length of time in milliseconds that a cache entry should remain
     * in the memory cache. If a value below 0 is specified then the default is
     * used.
     * 
     * @param MSValue
     *            long
     */
    public void setCacheEntryLifetime(final long MSValue) {
        // A negative value restores the two-hour default, while zero is kept as given.
        // DirectoryCRLRS and HttpCRLRS instead turn negatives into 0.
        if (MSValue < 0L) {
            entryLifetime = DEFAULT_CACHE_ENTRY_LIFETIME;
        } else {
            entryLifetime = MSValue;
        }
    }

    /**
     * Removes all CRLs in the CRL RS stored under a given DistPoint Name
     * 
     * @param distPointName
     *            GeneralName of the distribution point object
     *
     */
    public void removeCRLs(final GeneralName distPointName) {

        synchronized (cache) {
            // Removing a name that is not present has no effect, but the trace below is still
            // written.
            cache.remove(distPointName);

            if (log.isBasicTraceEnabled()) {
                trace("All CRLs stored under the distribution point name '" + distPointName
                    + "' were removed from the Memory CRL Cache");
            }
        }
    }

    /**
     * Completely flushes the contents of the cache
     *
     */
    public void flush() {

        synchronized (cache) {
            // Empty the cache
            cache.clear();

            if (log.isBasicTraceEnabled()) {
                trace("The Memory CRL Cache was flushed; all CRLs have been removed");
            }
        }
    }

    /**
     * Enables or disables revocation via the cache. Note that the contents are
     * <b>not</b> removed if the cache is disabled, it just won't be used.
     * 
     * @param value
     *            If true, the cache is disabled.
     *
     */
    public void setDisabled(final boolean value) {
        // While disabled, searches return null and addCRL drops its input, so CRLs offered during
        // that time are not kept.
        disabled = value;
    }

    /**
     * @return Returns true if the cache is disabled.
     *
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * {@inheritDoc}
     *
     * @return the name associated with this cache.
     *
     */
    @Override
    protected String getName() {
        return "Memory CRL Cache revocation store";
    }

    @Override
    protected GeneralName getCrlsByType(final Collection xaCrls, final CRLType attributeType,
                                        final GeneralNames distributionPointNames) {
        GeneralName result = null;

        if (disabled) {
            if (log.isBasicTraceEnabled()) {
                log.trace("The CRL Memory Cache is disabled; aborting search");
            }

            // Returns null, meaning no distribution point was satisfied from this store.
            return result;
        }

        // Get CRLs from cache
        synchronized (cache) {
            // internal CRL cache get routine
            final Enumeration enumeration = distributionPointNames.getNames();
            while (enumeration.hasMoreElements()) {
                final GeneralName searchDistPointName = (GeneralName) enumeration.nextElement();

                // Get the CRLList for this distribution point
                final CRLEntryList xxCRLList = (CRLEntryList) cache.get(searchDistPointName);

                if (xxCRLList == null) {
                    continue;
                }

                // Place the cached CRLs in the collection for processing
                final Iterator iter = xxCRLList.iterator();
                // An empty list counts the same as a missing one, and the search moves on to the
                // next name.
                if (!iter.hasNext()) {
                    continue;
                }

                while (iter.hasNext()) {
                    xaCrls.add(iter.next());
                }
                // The first name with any cached CRLs wins; later names are not consulted.
                // attributeType plays no part in the lookup.
                result = searchDistPointName;
                break;
            }
        }

        return result;
    }

    /**
     * Adds a CRL to the cache with other CRLs under the same distribution
     * point; if this is the first CRL for that distribution point, a new
     * CRLEntryList is created for it.
     * 
     * @param distributionPointName
     *            GeneralName representing the distribution point entry
     * @param crl
     *            Certificate Revocation List
     *
     */
    void addCRL(final GeneralName distributionPointName, final InternalCRL crl) {

        if (disabled) {
            return;
        }

        // Get the list of CRLs in this class that is keyed on the distribution
        // point of this CRL
        synchronized (cache) {
            final CRLEntryList crlList = (CRLEntryList) cache.get(distributionPointName);

            CRLEntryList xxCRLList;

            // Check if there are other CRLs under this CRLList
            if (crlList == null) {
                // The first CRL for a name creates its list, and later ones are appended to it.
                xxCRLList = new CRLEntryList(this, crl);
                cache.put(distributionPointName, xxCRLList);
            } else {
                xxCRLList = crlList;
                xxCRLList.addCRL(crl);
            }
        }
    }

    /**
     * Writes the contents of the Memory Cache to an archive cache.
     *
     */
    void exportTo(final ArchiveCRLCache archiveCache) {
        // Write out all the contents of the mem cache
        synchronized (cache) {

            // Iterate through the CRL Cache (keys and values)
            for (Object o : cache.entrySet()) {
                final Map.Entry entry = (Map.Entry) o;
                final GeneralName distributionPointName = (GeneralName) entry.getKey();
                final CRLEntryList crlList = (CRLEntryList) entry.getValue();

                // The memory cache lock stays held while CRLs are passed to the archive cache.
                final Iterator iter = crlList.iterator();
                InternalCRL currentCRL = null;
                while (iter.hasNext()) {
                    currentCRL = (InternalCRL) iter.next();
                    // The message is built only when fine tracing is on, to avoid work on every
                    // CRL.
                    if (log.isFineTraceEnabled()) {
                        final StringBuilder msg = new StringBuilder();
                        msg.append("CRL (");
                        msg.append(currentCRL.describe());
                        msg.append(") at DP '");
                        msg.append(distributionPointName);
                        msg.append("' added from Memory CRL Cache");
                        archiveCache.trace(msg.toString());
                    }

                    archiveCache.addArchivedCRL(distributionPointName, currentCRL);
                }
            }
        }
    }

}
