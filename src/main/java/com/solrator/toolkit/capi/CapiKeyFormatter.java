package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

/** The CapiKeyFormatter is a utility class that encodes a private key for
    CAPI with the key purpose that fits the way the key will be used.
*/
public class CapiKeyFormatter {
    /**
     * Static helpers only.
     */
    private CapiKeyFormatter() { }
    
    
    /** The key is used for RSA decryption; its {@link KeySpec#AT_KEYEXCHANGE key
        purpose} is key exchange. */
    public static final int FORMAT_RSA_DECRYPTION = 0;
    
    /** The key is used for RSA signing; its key purpose is signature. */
    public static final int FORMAT_RSA_SIGNING = 1;
    
    /** The key is used for DSA signing; its key purpose is signature. */
    public static final int FORMAT_DSA = 2;

    /** Format a PKCS#8 encoded private key for CAPI.
     * @return The key encoded by {@link CryptKey#encodePrivateKey}.
     */
    public static byte[] formatKey(byte[] encodedPrivateKey, int format) throws InvalidKeyException {
        // The key is parsed before the format is checked.
        PrivateKey privateKey = PrivateKeyInfo.getPrivateKey(encodedPrivateKey);
        
        KeySpec purpose;
        switch(format) {
        case FORMAT_RSA_DECRYPTION:
            purpose = KeySpec.AT_KEYEXCHANGE;
            break;
            
        case FORMAT_RSA_SIGNING:
        // RSA and DSA signing keys share the signature purpose; only RSA decryption uses key
        // exchange.
        case FORMAT_DSA:
            purpose = KeySpec.AT_SIGNATURE;
            break;
            
        default:
            // Any format value other than the three constants is rejected.
            throw new InvalidKeyException("Unknown key format: " + format);
        }

        try {
            return CryptKey.encodePrivateKey(privateKey, purpose);
        } catch (CapiException exp) {
            // CAPI failures surface as InvalidKeyException, with the original exception as the
            // cause.
            throw new InvalidKeyException("Key format operation failed", exp);
        }
    }
}
