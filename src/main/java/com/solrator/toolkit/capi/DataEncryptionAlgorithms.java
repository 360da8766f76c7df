package com.solrator.toolkit.capi;

/**
 * Enumeration of Algorithm class DataEncryptionAlgorithms
 * 
 */
public final class DataEncryptionAlgorithms extends KeyAlgorithms {
    /**
     * DES encryption algorithm
     */
    public static final DataEncryptionAlgorithms CALG_DES = new DataEncryptionAlgorithms(0x6601);
    /**
     * Specifies the two-key version of triple DES (2-key 3DES)
     */
    public static final DataEncryptionAlgorithms CALG_3DES_112 = new DataEncryptionAlgorithms(0x6609);
    /**
     * Specifies the three-key version of triple DES (3-key 3DES)
     */
    public static final DataEncryptionAlgorithms CALG_3DES = new DataEncryptionAlgorithms(0x6603);
    /**
     * Specifies the DESX algorithm
     */
    public static final DataEncryptionAlgorithms CALG_DESX = new DataEncryptionAlgorithms(0x6604);
    /**
     * RC2 block encryption algorithm
     */
    public static final DataEncryptionAlgorithms CALG_RC2 = new DataEncryptionAlgorithms(0x6602);
    /**
     * RC4 stream encryption algorithm
     */
    public static final DataEncryptionAlgorithms CALG_RC4 = new DataEncryptionAlgorithms(0x6801);
    /**
     * RC5 block encryption algorithm
     */
    public static final DataEncryptionAlgorithms CALG_RC5 = new DataEncryptionAlgorithms(0x660d);
    /**
     * Specifies the SEAL 2.0 stream encryption algorithm
     */
    public static final DataEncryptionAlgorithms CALG_SEAL = new DataEncryptionAlgorithms(0x6802);
    /**
     * Specifies the Skipjack algorithm
     */
    public static final DataEncryptionAlgorithms CALG_SKIPJACK = new DataEncryptionAlgorithms(0x660a);
    /**
     * Specifies the Capstone TEK encryption algorithm
     */
    public static final DataEncryptionAlgorithms CALG_TEK = new DataEncryptionAlgorithms(0x660b);
    /**
     * Specifies the Cylink MEK encryption algorithm
     */
    public static final DataEncryptionAlgorithms CALG_CYLINK_MEK = new DataEncryptionAlgorithms(0x660c);

    /**
     * Specifies the Advanced Encryption Standard with a 128 bit key size
     */
    public static final DataEncryptionAlgorithms CALG_AES_128 = new DataEncryptionAlgorithms(0x660e);

    /**
     * Specifies the Advanced encryption Standard with a 192 bit key size.
     */
    public static final DataEncryptionAlgorithms CALG_AES_192 = new DataEncryptionAlgorithms(0x660f);

    /**
     * Specifies the Advanced Encryption Standard with a 256 bit key size
     */
    public static final DataEncryptionAlgorithms CALG_AES_256 = new DataEncryptionAlgorithms(0x6610);

    /**
     * Specifies the Advanced Encryption Standard. This allows for all key sizes 128, 192, and 256. The used
     * algorithm depends on the key size.
     */
    public static final DataEncryptionAlgorithms CALG_AES = new DataEncryptionAlgorithms(0x6611);

    /**
     * Construct a DataEncryptionAlgorithms given the alg id
     * 
     * @param algId
     */
    DataEncryptionAlgorithms(int algId) {
        // The values are fixed CAPI ALG_ID constants passed to the native layer, so they must not
        // be changed.
        super(algId);
    }

}
