/*
 * Defines the search types that CertStore.findCertificateInStore accepts. Each type packs a
 * comparison code into the high half of an int, and name and attribute searches also put an issuer
 * or subject flag in the low bits. Some constants are aliases of the same instance, not new
 * values. CertStore compares find types by identity, so an alias is accepted wherever its target
 * is.
 */
package com.solrator.toolkit.capi;

/**
 * This class enumerates the finding types for the method
 * {@link CertStore#findCertificateInStore(int, com.solrator.toolkit.capi.CertFindType, Object, CertContext)}.
 */
public class CertFindType extends CapiConstants {
    /**
     * Package-private, so only code in this package can build a find type; it passes the packed
     * int to CapiConstants unchanged.
     */
    CertFindType(int value) {
        super(value);
    }

    // number of bits the comparison code is shifted left by
    private final static int FIND_CODE_SHIFT = 16;

    // comparison codes
    private final static int FIND_CODE_0 = 0;

    private final static int FIND_CODE_1 = 1;

    private final static int FIND_CODE_2 = 2;

    private final static int FIND_CODE_3 = 3;

    private final static int FIND_CODE_4 = 4;

    private final static int FIND_CODE_5 = 5;

    private final static int FIND_CODE_6 = 6;

    private final static int FIND_CODE_8 = 8;

    private final static int FIND_CODE_9 = 9;

    private final static int FIND_CODE_10 = 10;

    private final static int FIND_CODE_11 = 11;

    private final static int FIND_CODE_12 = 12;

    private final static int FIND_CODE_13 = 13;

    private final static int FIND_CODE_14 = 14;

    private final static int FIND_CODE_15 = 15;

    private final static int FIND_CODE_16 = 16;

    private final static int FIND_CODE_17 = 17;

    private final static int FIND_CODE_18 = 18;

    // flags selecting the issuer or the subject name
    private final static int ISSUER_FLAG = 4;

    /**
     * Flags go in the low bits, which the 16-bit shift leaves zero, so ORing them never changes
     * the code; the largest code, 18, becomes 0x120000.
     */
    private final static int SUBJECT_FLAG = 7;

    /**
     * Code 0 with no flag gives the value 0.
     */
    public static final CertFindType CERT_FIND_ANY = new CertFindType(FIND_CODE_0 << FIND_CODE_SHIFT);
    public static final CertFindType CERT_FIND_CERT_ID = new CertFindType(FIND_CODE_16 << FIND_CODE_SHIFT);
    public static final CertFindType CERT_FIND_ENHKEY_USAGE = new CertFindType(FIND_CODE_10 << FIND_CODE_SHIFT);
    /**
     * Alias of the same object, not a new value, so identity checks treat it exactly as
     * CERT_FIND_ENHKEY_USAGE.
     */
    public static final CertFindType CERT_FIND_CTL_USAGE = CERT_FIND_ENHKEY_USAGE;
    public static final CertFindType CERT_FIND_EXISTING = new CertFindType(FIND_CODE_13 << FIND_CODE_SHIFT);
    /**
     * Shift binds tighter than OR, so this is (3 << 16) | 4 = 0x30004; the subject form on the
     * same code is 0x30007.
     */
    public static final CertFindType CERT_FIND_ISSUER_ATTR = new CertFindType(FIND_CODE_3 << FIND_CODE_SHIFT | ISSUER_FLAG);
    public static final CertFindType CERT_FIND_ISSUER_NAME = new CertFindType(FIND_CODE_2 << FIND_CODE_SHIFT | ISSUER_FLAG);
    public static final CertFindType CERT_FIND_ISSUER_OF = new CertFindType(FIND_CODE_12 << FIND_CODE_SHIFT);
    public static final CertFindType CERT_FIND_ISSUER_STR = new CertFindType(FIND_CODE_8 << FIND_CODE_SHIFT | ISSUER_FLAG);
    public static final CertFindType CERT_FIND_KEY_IDENTIFIER = new CertFindType(FIND_CODE_15 << FIND_CODE_SHIFT);
    public static final CertFindType CERT_FIND_KEY_SPEC = new CertFindType(FIND_CODE_9 << FIND_CODE_SHIFT);
    public static final CertFindType CERT_FIND_MD5_HASH = new CertFindType(FIND_CODE_4 << FIND_CODE_SHIFT);
    /**
     * One of the two types CertStore.findCertificateInStore accepts; 5 << 16 = 0x50000.
     */
    public static final CertFindType CERT_FIND_PROPERTY = new CertFindType(FIND_CODE_5 << FIND_CODE_SHIFT);
    public static final CertFindType CERT_FIND_PUBLIC_KEY = new CertFindType(FIND_CODE_6 << FIND_CODE_SHIFT);
    public static final CertFindType CERT_FIND_SHA1_HASH = new CertFindType(FIND_CODE_1 << FIND_CODE_SHIFT);
    /**
     * Same object as CERT_FIND_SHA1_HASH (1 << 16 = 0x10000), so CertStore's identity check
     * accepts it as a supported find type.
     */
    public static final CertFindType CERT_FIND_HASH = CERT_FIND_SHA1_HASH;
    public static final CertFindType CERT_FIND_SIGNATURE_HASH = new CertFindType(FIND_CODE_14 << FIND_CODE_SHIFT);
    public static final CertFindType CERT_FIND_SUBJECT_ATTR = new CertFindType(FIND_CODE_3 << FIND_CODE_SHIFT | SUBJECT_FLAG);
    public static final CertFindType CERT_FIND_SUBJECT_CERT = new CertFindType(FIND_CODE_11 << FIND_CODE_SHIFT);
    /**
     * Shares code 2 with CERT_FIND_ISSUER_NAME and differs only in the flag: 0x20007 here versus
     * 0x20004.
     */
    public static final CertFindType CERT_FIND_SUBJECT_NAME = new CertFindType(FIND_CODE_2 << FIND_CODE_SHIFT | SUBJECT_FLAG);
    public static final CertFindType CERT_FIND_SUBJECT_STR = new CertFindType(FIND_CODE_8 << FIND_CODE_SHIFT | SUBJECT_FLAG);
    public static final CertFindType CERT_FIND_CROSS_CERT_DIST_POINTS = new CertFindType(FIND_CODE_17 << FIND_CODE_SHIFT);
    public static final CertFindType CERT_FIND_PUBKEY_MD5_HASH = new CertFindType(FIND_CODE_18 << FIND_CODE_SHIFT);
}
