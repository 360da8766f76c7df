package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.util.net.LDAPConnection;
import com.solrator.toolkit.util.net.LDAPSearchData;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * This revocation store retrieves CRLs from a Directory
 * 
 */
public final class DirectoryCRLRS extends RevocationStore {
    /**
     * the default length of time in milliseconds
     * ({@value #DEFAULT_INVALID_SEARCH_TIMEOUT}) that a distribution point
     * entry that does not map to a CRL entry (ie. an invalid search) remains in
     * the invalid search table before it is declared to be a valid search
     * again.
     *
     */
    public static final int DEFAULT_INVALID_SEARCH_TIMEOUT = 10000;

    /**
     * The invalid search table: searches for distribution points that did not
     * map to a CRL entry.
     *
     */
    private Map<String, Long> invalidSearches;

    /**
     * a HashMap of JNDIDirectory objects with distribution points of CRLs as
     * keys.
     *
     */
    private Map<String, JNDIDirectory> directories;

    /**
     * The invalid search timeout value (ie. length of time in milliseconds that
     * a distribution point entry that does not map to a CRL entry (ie. an
     * invalid search) remains in the invalid search table before it is
     * declared to be a valid search again).
     *
     */
    private int invalidSearchTimeout;

    /**
     * Returns the short class name of this revocation store.
     */
    @Override
    final String getLogPrefix() {
        return "DirectoryCRLRS";
    }

    /**
     * Constructor
     * 
     * @param validationInfo
     *            Validation Info
     *
     */
    public DirectoryCRLRS(final ValidationInfo validationInfo) {
        super(validationInfo);
        // Both maps are handed to LDAPConnection on every lookup and live as long as this store,
        // so invalid searches and directories persist between calls.
        invalidSearches = new HashMap<>();
        directories = new HashMap<>();
        invalidSearchTimeout = DEFAULT_INVALID_SEARCH_TIMEOUT;
    }

    /**
     * Returns the invalid search timeout value (ie. length of time in
     * milliseconds that a distribution point entry that does not map to a CRL
     * entry (ie. an invalid search) remains in the invalid search table before
     * it is declared to be a valid search again).
     *
     * @return int
     * @see #setInvalidSearchTimeout(int)
     */
    public int getInvalidSearchTimeout() {
        return invalidSearchTimeout;
    }

    /**
     * Sets the length of time in milliseconds that a distribution point entry
     * that does not map to a CRL entry (ie. an invalid search) remains in the
     * invalid search table before it is declared to be a valid search again. If
     * a value below 0 is given the timeout value used will be 0.
     * 
     * @param MSValue
     *            int
     * @see #getInvalidSearchTimeout()
     */
    public void setInvalidSearchTimeout(final int MSValue) {
        // Negative values become 0.
        if (MSValue >= 0) {
            invalidSearchTimeout = MSValue;
        } else {
            invalidSearchTimeout = 0;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected GeneralName getCrlsByType(final Collection xaCrls, final CRLType attributeType,
                                        final GeneralNames distributionPointNames) {

        // A missing ValidationInfo is treated the same as having no directory.
        final LdapDirectory directory = (m_validationInfo != null) ? m_validationInfo.getDirectory() : null;

        // With offline lookup enabled, the search continues even though the directory passed below
        // is null.
        if (directory == null && !m_enableOfflineLookup) {
            if (log.isBasicTraceEnabled()) {
                trace("No Directory (user is offline); Directory based revocation store will not "
                    + "be searched for CRLs");
            }

            return null;
        }

        final LDAPConnection conn = new LDAPConnection(m_validationInfo);

        final Enumeration enumeration = distributionPointNames.getNames();
        while (enumeration.hasMoreElements()) {
            final GeneralName searchDistPointName = (GeneralName) enumeration.nextElement();

            LDAPSearchData searchData = conn.getAttributeFromDPName(searchDistPointName, attributeType, directory,
                directories, invalidSearches, getInvalidSearchTimeout());

            // A null result means nothing can be used for this name, so the next name is tried.
            if (searchData == null) {
                continue;
            }

            boolean isAccepted;
            isAccepted = addCRLs(xaCrls, conn, searchData);
            if (isAccepted) {
                return searchDistPointName;
            }

            // When an ARL or delta CRL was asked for and none was accepted, the same name is
            // retried with the plain CRL attribute. A request that was already for plain CRLs is
            // not repeated.
            if (!attributeType.getDirectoryAttributeName().equals(CRLType.CRL.getDirectoryAttributeName())) {
                searchData = conn.getAttributeFromDPName(searchDistPointName, CRLType.CRL, directory, directories,
                    invalidSearches, getInvalidSearchTimeout());

                if (searchData == null) {
                    // This skips to the next name rather than ending the search.
                    continue;
                }
                isAccepted = addCRLs(xaCrls, conn, searchData);
                if (isAccepted) {
                    return searchDistPointName;
                }
            }
        }

        // Returns null when no distribution point name yielded a parsable CRL.
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @return The name associated with this store.
     *
     */
    @Override
    protected String getName() {
        return "LDAP Directory revocation store";
    }

    /**
     * Helper to parse the data from the searchData and put the CRLs in the
     * Collection.
     * 
     * @return true if non-null CRLs found, otherwise false.
     */
    private boolean addCRLs(final Collection xaCrls, final LDAPConnection conn, final LDAPSearchData searchData) {
        boolean result = false;

        int length;
        final byte[][] data = searchData.getLdapData();
        if (data != null) {
            length = data.length;
        } else {
            // Missing data counts as zero values, so the search is recorded as invalid below.
            length = 0;
        }
        InternalCRL parsedCRL = null;
        for (int i = 0; i < length; i++) {
            // Skip over null data.
            if (data[i] == null) {
                continue;
            }

            // Parse the received data to see if it is a valid CRL

            try {
                // Each attribute value is parsed on its own; an unparsable value is skipped and
                // the rest are still added.
                parsedCRL = new InternalCRL(new X509CRL(data[i]));
            } catch (final CRLException crle) {
                if (log.isBasicTraceEnabled()) {
                    trace("Invalid CRL structure found in Directory", crle);
                }
                continue;
            }

            // Several CRLs can be added from one search, and all of them stay in xaCrls.
            xaCrls.add(parsedCRL);

            // if any CRL was found return true
            result = true;
        }

        // If the CRL was not found, add the entry to the hashtable to invalid
        // searches
        if (!result) {
            // The search is marked invalid only when no value parsed. It is then held for
            // getInvalidSearchTimeout() ms, 10000 by default.
            conn.putInvalidSearch(invalidSearches, searchData);
        }

        return result;
    }

}
