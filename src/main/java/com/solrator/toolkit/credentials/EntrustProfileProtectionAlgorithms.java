package com.solrator.toolkit.credentials;

/**
 * The class holds names of symmetric protection algorithms used for
 * Entrust Profiles.
 */
public class EntrustProfileProtectionAlgorithms {

    /** The CAST128-CBC protection algorithm. */
    public static final String CAST128_CBC_AND_SHA1     = "pbeWithSHA1AndCAST5-CBC";
    /** The DES-CBC protection algorithm. */
    public static final String DES_CBC_AND_SHA1         = "pbeWithSHA1AndDES-CBC";
    /** The DES-EDE3-CBC protection algorithm. */
    public static final String DES_EDE3_CBC_AND_SHA1    = "pbeWithSHA1AndDES-EDE3-CBC";
    /** The IDEA-CBC protection algorithm. */
    public static final String IDEA_CBC_AND_SHA1        = "pbeWithSHA1AndIDEA-CBC";
    /** The AES-CBC protection algorithm. */
    public static final String AES_CBC_And_SHA256       = "pbeWithSHA256AndAES-CBC";
    /** The AES-GCM protection algorithm. */
    public static final String AES_GCM_And_SHA256       = "pbeWithSHA256AndAES-GCM";

    // Utility class not meant to be instantiable.
    private EntrustProfileProtectionAlgorithms() 
    {
        // empty
    }

    // Returns the value of the profile's 'Protection' entry for a protection algorithm: its key
    // size in bits, as the key-store settings file also writes it.
    static int getAlgorithmId(String protectionAlgorithm)
    {
        return getKeySize(protectionAlgorithm);
    }

    // Checks that the protection algorithm is null or supported; see getKeySize.
    static void checkAlgorithm(String protectionAlgorithm)
    {
        getKeySize(protectionAlgorithm);
    }

    // Returns the key size in bits of the specified protection algorithm, 0 for null.
    static int getKeySize(String encryptor_type) 
    {
        // Null is accepted and yields 0, so a caller can pass "no algorithm chosen" without an
        // exception. Any other name must match a constant exactly, case included.
        if (encryptor_type == null) 
        {
            return 0;
        }
        // The method also works as a validator: callers may ignore the size and rely only on the
        // exception for an unsupported name.
        if (encryptor_type.equals(CAST128_CBC_AND_SHA1)) 
        {
            return 128;
        }
        if (encryptor_type.equals(DES_CBC_AND_SHA1)) 
        {
            return 64;
        }
        if (encryptor_type.equals(DES_EDE3_CBC_AND_SHA1)) 
        {
            // Three 64-bit DES keys, 3 x 64 = 192.
            return 192;
        }
        if (encryptor_type.equals(IDEA_CBC_AND_SHA1)) 
        {
            return 128;
        }
        if (encryptor_type.equals(AES_CBC_And_SHA256)) 
        {
            return 256;
        }
        if (encryptor_type.equals(AES_GCM_And_SHA256)) 
        {
            return 256;
        }
        // all other algorithms are not supported
        throw new IllegalArgumentException("'protectionAlgorithm' is not a supported algorithm: found = '" + encryptor_type + "'; supported '" + CAST128_CBC_AND_SHA1 + "', '" + DES_CBC_AND_SHA1 + "', '" + DES_EDE3_CBC_AND_SHA1 + "', '" + IDEA_CBC_AND_SHA1 + "', '" + AES_CBC_And_SHA256 + "', '" + AES_GCM_And_SHA256 + "'");
    }
}
