package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.Version;

import iaik.asn1.ObjectID;

import java.lang.reflect.Constructor;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Defines the symmetric encryption algorithm parameters for the standard Entrust
 * table of algorithms.
*/
public final class EntrustSymmEncConfig {

    /** SYMM ENCRYPTION CONFIGURATION: AES-128 in CBC mode */
    public static final EntrustSymmEncConfig AES_CBC_128 =
        new EntrustSymmEncConfig("AES-CBC-128", ObjectID.Algorithms.id_aes128_CBC, 128,
                                null, 128);

    /** SYMM ENCRYPTION CONFIGURATION: AES-192 in CBC mode */
    public static final EntrustSymmEncConfig AES_CBC_192 =
        new EntrustSymmEncConfig("AES-CBC-192", ObjectID.Algorithms.id_aes192_CBC, 192,
                                null, 192);

    /** SYMM ENCRYPTION CONFIGURATION: AES-256 in CBC mode */
    public static final EntrustSymmEncConfig AES_CBC_256 =
        new EntrustSymmEncConfig("AES-CBC-256", ObjectID.Algorithms.id_aes256_CBC, 256,
                                null, 256);

    /** SYMM ENCRYPTION CONFIGURATION: AES-128 in GCM mode */
    public static final EntrustSymmEncConfig AES_GCM_128 =
        new EntrustSymmEncConfig("AES-GCM-128", ObjectID.Algorithms.id_aes128_GCM, 128,
                                createGcmParams(), 128);

    /** SYMM ENCRYPTION CONFIGURATION: AES-192 in GCM mode */
    public static final EntrustSymmEncConfig AES_GCM_192 =
        new EntrustSymmEncConfig("AES-GCM-192", ObjectID.Algorithms.id_aes192_GCM, 192,
                                createGcmParams(), 192);

    /** SYMM ENCRYPTION CONFIGURATION: AES-256 in GCM mode */
    public static final EntrustSymmEncConfig AES_GCM_256 =
        new EntrustSymmEncConfig("AES-GCM-256", ObjectID.Algorithms.id_aes256_GCM, 256,
                                createGcmParams(), 256);

    /** SYMM ENCRYPTION CONFIGURATION: CAST5 (80-bit) in CBC mode */
    public static final EntrustSymmEncConfig CAST5_CBC_80 =
        new EntrustSymmEncConfig("CAST5-CBC-80", ObjectID.Algorithms.cast5CBC, 80,
                                null, 80);

    /** SYMM ENCRYPTION CONFIGURATION: CAST5 (128-bit) in CBC mode */
    public static final EntrustSymmEncConfig CAST5_CBC_128 =
        new EntrustSymmEncConfig("CAST5-CBC-128", ObjectID.Algorithms.cast5CBC, 128,
                                null, 128);

    /** SYMM ENCRYPTION CONFIGURATION: DES in CBC mode */
    public static final EntrustSymmEncConfig DES_CBC_64 =
        new EntrustSymmEncConfig("DES-CBC-64", ObjectID.Algorithms.desCBC, 64, null, 56);

    /** SYMM ENCRYPTION CONFIGURATION: TRIPLEDES in CBC mode */
    public static final EntrustSymmEncConfig TRIPLEDES_CBC_192 =
        new EntrustSymmEncConfig("TRIPLEDES-CBC-192", ObjectID.Algorithms.des_EDE3_CBC,
                               192, null, 112);

    /* Maps symmetric encryption config names to a corresponding configuration */
    private static Map<String, EntrustSymmEncConfig> byName = new HashMap<>();

    static {
        // The static blocks must stay below the constant declarations, because static initializers
        // run in textual order. Keys are uppercase since getInstance uppercases its input.
        byName.put(AES_CBC_128.getName(), AES_CBC_128);
        byName.put("AES-128", AES_CBC_128);
        byName.put(AES_CBC_192.getName(), AES_CBC_192);
        byName.put("AES-192", AES_CBC_192);
        byName.put(AES_CBC_256.getName(), AES_CBC_256);
        byName.put("AES-256", AES_CBC_256);
        // Bare AES is an alias for AES-CBC-256; the GCM configurations get no short aliases.
        byName.put("AES", AES_CBC_256);

        byName.put(AES_GCM_128.getName(), AES_GCM_128);
        byName.put(AES_GCM_192.getName(), AES_GCM_192);
        byName.put(AES_GCM_256.getName(), AES_GCM_256);

        byName.put(CAST5_CBC_80.getName(), CAST5_CBC_80);
        byName.put("CAST5-80", CAST5_CBC_80);
        byName.put(CAST5_CBC_128.getName(), CAST5_CBC_128);
        byName.put("CAST5-128", CAST5_CBC_128);

        byName.put(DES_CBC_64.getName(), DES_CBC_64);
        byName.put("DES", DES_CBC_64);
        byName.put(TRIPLEDES_CBC_192.getName(), TRIPLEDES_CBC_192);
        byName.put("TRIPLEDES", TRIPLEDES_CBC_192);
    }

    /* Maps symmetric encryption algorithm OIDs to a corresponding configuration */
    private static Map<ObjectID, EntrustSymmEncConfig> byOid = new HashMap<>();

    static {
        byOid.put(AES_CBC_128.getAlgorithmOid(), AES_CBC_128);
        byOid.put(AES_CBC_192.getAlgorithmOid(), AES_CBC_192);
        byOid.put(AES_CBC_256.getAlgorithmOid(), AES_CBC_256);
        byOid.put(AES_GCM_128.getAlgorithmOid(), AES_GCM_128);
        byOid.put(AES_GCM_192.getAlgorithmOid(), AES_GCM_192);
        byOid.put(AES_GCM_256.getAlgorithmOid(), AES_GCM_256);
        // NOTE: Cannot determine which CAST5 key length to use, so must instead
        // test using key length as well.
        byOid.put(CAST5_CBC_128.getAlgorithmOid(), null);
        byOid.put(DES_CBC_64.getAlgorithmOid(), DES_CBC_64);
        byOid.put(TRIPLEDES_CBC_192.getAlgorithmOid(), TRIPLEDES_CBC_192);
    }

    /**
     * Gets the Entrust symmetric encryption algorithm configuration that has the
     * specified name.
     *
     * @param configName the symmetric encryption algorithm configuration name.
     * @return the corresponding algorithm configuration.
     * @exception IllegalArgumentException if the configuration name is 'null' or
     * if it is not a recognized Entrust configuration name.
     * @see #getName()
     */
    public static EntrustSymmEncConfig getInstance(String configName) {
        if(configName == null) {
            throw new IllegalArgumentException("An Entrust symmetric algorithm "
                                              + "configuration name must be provided "
                                              + "(cannot be null)");
        }
        // Lookup trims and ignores case, so " aes-128 " resolves to AES_CBC_128.
        EntrustSymmEncConfig config = byName.get(configName.trim().toUpperCase());

        if(config == null) {
            throw new IllegalArgumentException("Unsupported Entrust symmetric algorithm "
                                              + "confguration name; found: '" + configName
                                              + "', supported: "
                                              + byName.keySet().toString());
        }
        return config;
    }

    /**
     * Gets the Entrust symmetric encryption algorithm configuration corresponding to
     * the given algorithm identifier with specific key size.
     *
     * @param algID the AlgorithmID sequence for a symmetric encryption algorithm.
     * @param keySizeBits the symmetric key size in bits (needed because some symmetric
     * ciphers can have multiple key lengths).
     * @return the corresponding built in Entrust algorithm configuration.
     * @exception IllegalArgumentException if the algorithm could not be mapped to an
     * Entrust symmetric encryption algorithm with the appropriate key size.
     */
    public static EntrustSymmEncConfig getInstance(AlgorithmID algID, int keySizeBits) {
        if(algID == null)
            throw new IllegalArgumentException("An algorithm object identifier is required "
                                              + "(cannot be null)");
        // A null result means either an unknown OID or the CAST5 OID mapped to null above. The two
        // cases are told apart by the equality test below.
        EntrustSymmEncConfig config = byOid.get(algID.getAlgorithm());

        // keySizeBits is consulted only for CAST5. For example, the AES-128 CBC OID with
        // keySizeBits 256 still returns AES_CBC_128.
        if(config != null)
            return config;
        else if(CAST5_CBC_128.getAlgorithmOid().equals(algID.getAlgorithm())) {
            // NOTE : Deal with the case of CAST5 which can have multiple key lengths
            switch(keySizeBits) {
                // Only 80 and 128 are accepted; any other CAST5 key size throws.
                case 80:
                    return CAST5_CBC_80;
                case 128:
                    return CAST5_CBC_128;
            }
            throw new IllegalArgumentException(
                "Unsupported symmetric encryption algorithm"
                + "; found: '" + algID.getAlgorithm().getName()
                + "' with key size of " + keySizeBits
                + "-bits, supported key sizes for this algorithm: [80, 128]");
        }
        throw new IllegalArgumentException(
            "Unsupported symmetric encryption algorithm"
                + "; found: '" + algID.getAlgorithm().getName()
                + "', supported: " + byOid.keySet().toString());
    }

    /**
     * Returns the name of the algorithm config that matches the symmetric algorithm and
     * key length, or an "UNSUPPORTED" string if there is no match.
     *
     * @param algID the AlgorithmID sequence for a symmetric encryption algorithm.
     * @param keySizeBits the symmetric key size in bits (needed because some symmetric
     * ciphers can have multiple key lengths).
     * @return the matching algorithm config name, or a non-NULL "UNSUPPORTED" string
     * if there is no match.
     */
    public static String getSymmEncConfigString(AlgorithmID algID, int keySizeBits) {
        String retName = null;
        try {
            // Every failure, including a null algID, is turned into text here, so this method does
            // not throw for unsupported input.
            retName = getInstance(algID, keySizeBits).toString();
        } catch (Exception e) {
            String algName = (algID == null) ? "null" : algID.getAlgorithm().getName();
            // Example: an unmapped OID with a 64-bit key gives "UNSUPPORTED (name, 64-bit)", where
            // name is the algorithm name.
            retName = "UNSUPPORTED (" + algName + ", " + keySizeBits + "-bit)";
        }
        return retName;
    }

    /**
     * Defines an Entrust configuration for the symmetric encryption.
     */
    private EntrustSymmEncConfig(String symmEncConfigName, ObjectID symmEncAlgOid,
                                 int keyLengthBits, AlgorithmParameterSpec algParams,
                                 int bitsOfSecurity) {
        // bitsOfSecurity can be lower than the key length. For example, DES uses 64 key bits for
        // 56 bits of security, and TRIPLEDES uses 192 bits for 112.
        name = symmEncConfigName;
        algorithmOid = symmEncAlgOid;
        this.keyLengthBits = keyLengthBits;
        algorithmParams = algParams;
        this.bitsOfSecurity = bitsOfSecurity;
    }

    /**
     * Gets the symmetric encryption algorithm configuration name.
     *
     * @return the symmetric encryption algorithm configuration name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the encryption algorithm.
     *
     * @return the encryption algorithm.
     */
    public ObjectID getAlgorithmOid() {
        // Returns the object registered for the stored OID's dotted ID; byOid keys and lookups go
        // through this value.
        return ObjectID.getObjectID(algorithmOid.getID());
    }

    /**
     * Gets the encryption algorithm key length in bits.
     *
     * @return the encryption key length in bits.
     */
    public int getKeyLengthBits() {
        return keyLengthBits;
    }

    /**
     * Gets the algorithm parameters this algorithm configuration requires. A
     * 'null' indicates that no special parameters are required.
     *
     * @return the algorithm parameters (may be <code>null</code>).
     */
    public AlgorithmParameterSpec getAlgorithmParams() {
        return algorithmParams;
    }

    /**
     * Get the symmetric encryption algorithm configuration bits of security.
     *
     * @return the symmetric encryption algorithm configuration bits of
     * security.
     */
    public int getBitsOfSecurity() {
        return bitsOfSecurity;
    }

    /**
     * Gets a textual description of this <code>EntrustSymmEncConfig</code> object.
     *
     * @return a <code>String</code> containing a short description of the symmetric
     * encryption algorithm configuration. The string will contain the name of the
     * configuration.
     */
    public String toString() {
        return name;
    }

    /**
     * Checks whether this Entrust symmetric encryption algorithm is supported by the
     * current Java runtime - AES GCM is not allowed when the Java 17 API is not
     * available. To check whether the algorithm is supported, the toolkit attempts
     * to create a cipher of that type; if it fails with an exception indicating that
     * the cipher is disallowed, then this Entrust symmetric encryption algorithm is
     * not allowed.
     *
     * @return 'true' if the algorithm is allowed, or 'false' if it is not.
     * @exception EntrustProviderTamperedException if it is discovered that an
     * algorithm required for the check is tampered, that is, it is not an Entrust
     * algorithm.
     */
    public boolean isAllowed() {
        try {
            // The GCM OIDs are rejected before any cipher is built.
            if(!Version.JAVA_17_API_AVAILABLE) {
                // NOTE: GCM is reported as not allowed on runtimes without the
                // Java 17 API.
                if(algorithmOid.equals(ObjectID.Algorithms.id_aes128_GCM)) {
                    return false;
                } else if(algorithmOid.equals(ObjectID.Algorithms.id_aes192_GCM)) {
                    return false;
                } else if(algorithmOid.equals(ObjectID.Algorithms.id_aes256_GCM)) {
                    return false;
                }
            }
            AlgorithmID algID = new AlgorithmID(algorithmOid);
            Cipher cipher = Cipher.getInstance(algID.getJCAAlgName(), new Entrust());
            SecretKeySpec secKeySpec = new SecretKeySpec(
                new byte[keyLengthBits >>> 3], algID.getJCAKeyName());
            cipher.init(Cipher.ENCRYPT_MODE, secKeySpec);
            return true;
        } catch(InvalidKeyException ex) {
            // NOTE: Key exception indicates that the algorithm is not allowed.
            return false;
        } catch(java.lang.SecurityException ex) {
            // NOTE: Security exception indicates that the algorithm is not allowed.
            return false;
        } catch(NoSuchAlgorithmException ex) {
            // A missing algorithm or padding from the provider is reported as tampering, not as
            // "not allowed".
            throw new EntrustProviderTamperedException("Cipher", ex);
        } catch(NoSuchPaddingException ex) {
            throw new EntrustProviderTamperedException("Cipher", ex);
        }
    }

    /**
     * Creates GCM parameters (128-bit tag, 12-byte zero IV) through reflection when
     * the Java 17 API is available; otherwise, or on failure, returns 'null'.
     */
    static AlgorithmParameterSpec createGcmParams() {
        // Reflection keeps the class loadable without the GCMParameterSpec API. The GCM constants
        // call this during class initialization, so without the API they hold null parameters.
        if(Version.JAVA_17_API_AVAILABLE) {
            try {
                Class c = Class.forName("javax.crypto.spec.GCMParameterSpec");
                Constructor con = c.getConstructor(new Class[] {int.class, byte[].class});
                // 128 is the tag length in bits and 12 is the IV length in bytes.
                Object gcmSpec =
                    con.newInstance(128, new byte[12]);

                return (AlgorithmParameterSpec) gcmSpec;
            }
            catch(Exception e) {
            }
        }
        return null;
    }

    /**
     * The symmetric encryption algorithm configuration name as used by Entrust
     * applications and APIs.
     */
    private String name;
    /** The algorithm object identifier for this symmetric encryption algorithm. */
    private ObjectID algorithmOid;
    /** The key length, in bits. */
    private int keyLengthBits;
    /** The algorithm params belonging to this symmetric encryption algorithm. */
    private AlgorithmParameterSpec algorithmParams;
    /** The symmetric encryption algorithm configuration bits of security. */
    private int bitsOfSecurity;
}
