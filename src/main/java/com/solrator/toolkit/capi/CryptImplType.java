package com.solrator.toolkit.capi;

/**
 * Enumeration of Provider implementation types
 */
public final class CryptImplType extends CapiConstants {
    /**
     * Instances are only the constants below; fromValue never creates new ones.
     */
    private CryptImplType(int i) {
        super(i);
    }

    /**
     * classifies a provider as being hardware based
     */
    public static final CryptImplType CRYPT_IMPL_HARDWARE = new CryptImplType(0x00000001);

    /**
     * classifies a provider as being software based
     */
    public static final CryptImplType CRYPT_IMPL_SOFTWARE = new CryptImplType(0x00000002);

    /**
     * classifies a provider as having both software and hardware components
     */
    public static final CryptImplType CRYPT_IMPL_MIXED = new CryptImplType(0x00000003);

    /**
     * classifies a provider as an unknown type.
     */
    public static final CryptImplType CRYPT_IMPL_UNKNOWN = new CryptImplType(0x00000004);

    /**
     * classifies a provider as being on a removable media.
     */
    public static final CryptImplType CRYPT_IMPL_REMOVABLE = new CryptImplType(0x00000008);

    // maps a native implementation type value to its constant, CRYPT_IMPL_UNKNOWN for any other value
    static CryptImplType fromValue(int i) {
        // Only exact values match, so combined bits such as 0x9 or 0xA map to UNKNOWN. Value 4
        // also reaches UNKNOWN through the default branch.
        CryptImplType retval;
        switch (i) {
            case 0x00000001:
                retval = CRYPT_IMPL_HARDWARE;
                break;
            case 0x00000002:
                retval = CRYPT_IMPL_SOFTWARE;
                break;
            case 0x00000003:
                retval = CRYPT_IMPL_MIXED;
                break;
            case 0x00000008:
                retval = CRYPT_IMPL_REMOVABLE;
                break;
            default:
                retval = CRYPT_IMPL_UNKNOWN;
                break;
        }
        return retval;
    }
}
