package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base of the revocation stores that keep CRLs for offline use and read them from, and write them
 * to, a stream. The CRLs are held in memory by distribution point name; subclasses define the
 * stream format.
 */
public abstract class ArchiveCRLCache extends RevocationStore {

    /**
     * The archived CRLs: GeneralName (distribution point name) to a List of InternalCRL.
     */
    protected Map crlTable = new HashMap();

    protected ArchiveCRLCache(final ValidationInfo validationInfo) {
        super(validationInfo);
    }

    /**
     * Reads archived CRLs from the stream and adds them to this cache.
     */
    public abstract void parse(InputStream inputStream) throws UserFatalException;

    /**
     * Writes the archived CRLs to the stream; archiveType selects which CRLs are written (1, 2 or
     * 3, as defined by the subclass).
     */
    public abstract void write(OutputStream outputStream, int archiveType)
            throws IllegalArgumentException, CRLException;

    /**
     * Adds a CRL under a distribution point name; a CRL that is already archived under that name
     * is not added twice.
     */
    void addArchivedCRL(final GeneralName distributionPointName, final InternalCRL crl) {
        // The lock is crlTable itself, so any code that touches crlTable must lock on the same
        // object.
        synchronized (crlTable) {
            List crls = (List) crlTable.get(distributionPointName);
            if (crls == null) {
                crls = new LinkedList();
                crlTable.put(distributionPointName, crls);
            }
            // Duplicates are judged by InternalCRL.equals. The list is scanned linearly, so each
            // add costs time in proportion to the CRLs already under that name.
            if (!crls.contains(crl)) {
                crls.add(crl);
            }
        }
    }

    /**
     * Adds the CRLs archived under the first of the names that has any, and returns that name;
     * returns null if none of the names has archived CRLs.
     */
    @Override
    protected GeneralName getCrlsByType(final Collection results, final CRLType type, final GeneralNames names) {
        synchronized (crlTable) {
            // Names are tried in the order the GeneralNames gives them. The first with a non-empty
            // list decides, and later names are not consulted even if they have CRLs.
            final Enumeration enumeration = names.getNames();
            while (enumeration.hasMoreElements()) {
                final GeneralName name = (GeneralName) enumeration.nextElement();
                final List crls = (List) crlTable.get(name);
                if (crls != null && !crls.isEmpty()) {
                    // The list is copied into results while the lock is held, so a concurrent add
                    // cannot change it halfway.
                    results.addAll(crls);
                    return name;
                }
            }
        }
        // This is also reached when names holds no names at all.
        return null;
    }
}
