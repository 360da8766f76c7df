package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.util.net.LDAPAttributeType;

/**
 * The LDAP attribute for CRLs
 *
 * This class encapsulates the LDAP attributes for the various types of
 * certificate revocation lists.
 */
public final class CRLType extends LDAPAttributeType {
    /**
     * Creates a CRL type.
     *
     * @param str1
     *            The name of the LDAP attribute.
     * @param str2
     *            Description of the datatype for LDAP.
     */
    private CRLType(final String str1, final String str2) {
        // The constructor is private, so the three constants below are the only instances.
        super(str1, str2);
    }

    /**
     * The certificate revocation list.
     */
    static final CRLType CRL;

    /**
     * The authority revocation list.
     */
    static final CRLType ARL;

    /**
     * The delta revocation list.
     */
    static final CRLType DELTA_CRL;
    static {
        // The first argument is the directory attribute name; DirectoryCRLRS compares these names
        // to decide whether to fall back to the plain CRL attribute.
        CRL = new CRLType("certificateRevocationList", "CRL");
        ARL = new CRLType("authorityRevocationList", "ARL");
        DELTA_CRL = new CRLType("deltaRevocationList", "Delta CRL");

    }
}
