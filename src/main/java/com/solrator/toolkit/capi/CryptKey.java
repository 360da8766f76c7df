package com.solrator.toolkit.capi;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.UnsupportedECDomainException;
import com.solrator.toolkit.security.crypto.ec.EcKeyPairGenerator;
import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;
import com.solrator.toolkit.security.crypto.ec.EcParameterSpecWithName;
import com.solrator.toolkit.security.crypto.ec.EcPrivateKey;
import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustSymmEncConfig;

import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.extensions.KeyUsage;

import java.lang.ref.Reference;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Cryptographic key used by CryptoAPI.
 *
 * @see CryptProvider
 * @see KeyAlgorithms
 */
public class CryptKey extends CapiHandle {

    private static Set<Reference<CapiHandle>> handles = new HashSet<Reference<CapiHandle>>();
    private CryptProvider provider;
    private KeyAlgorithms cachedAlgorithm;

    // Magic values of MSCAPI EC private key blobs for the NIST P-256, P-384 and P-521 curves
    private final static int ecP256Magic = 0x324B4345;
    private final static int ecP384Magic = 0x344B4345;
    private final static int ecP521Magic = 0x364B4345;

    static void printDebugInfo(boolean printTrace) {
        printHandles(printTrace, handles, "CryptKey");
    }

    /**
     * Retrieves the key of the given key spec from the CSP.
     *
     * @param provider The CSP
     * @param aCsSpec The key spec of the key to retrieve
     * @return The retrieved CryptKey
     * @throws com.solrator.toolkit.exceptions.CapiException If there
     * was an error retrieving the key.
     */
    public static CryptKey getInstance(CryptProvider provider, KeySpec aCsSpec) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        CryptKey key = JniCapi.getUserKey(provider, aCsSpec);
        // Associate the provider with the key...
        key.provider = provider;

        return key;
    }

    /**
     * Import a key using data stored in a key blob.
     *
     * @param cryptProvider the CSP to import the key into.
     * @param keyData The key data bytes to import.
     * @param hPubKey hPubKey is the key handle of the key used to decrypt the source blob.
     * When <code>null</code> is passed, the source blob is not encrypted.
     * @param flags Flags see {@link JniCapi}
     * @return the imported key.
     */
    public static CryptKey importKey(CryptProvider cryptProvider, byte[] keyData, CryptKey hPubKey, int flags) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.importKey(cryptProvider, keyData, hPubKey, flags);
    }

    /**
     * Attempt to import an RSA PrivateKey into MS-CAPI.
     * <p>This method first attempts to import the key securely: a symmetric key generated in Java encrypts the private key,
     * and that symmetric key is itself imported encrypted under a key exchange key pair generated in CAPI. If this secure
     * approach fails, the key is imported in-the-clear, unless running in FIPS mode or secure key import is required.</p>
     * <p>The key spec is <code>AT_KEYEXCHANGE</code> when no key usage is given or when the key usage has any of the
     * bits <code>0xC</code> set; otherwise it is <code>AT_SIGNATURE</code>.</p>
     *
     * @param cryptProvider the CSP
     * @param privateKey the RSA Private Key
     * @param protection the key usage of the private key.
     * @param dwFlags the "flags" that should be passed to the CAPI.
     * @param requireSecureKeyImport whether importing the key in-the-clear is forbidden.
     *
     * @return the CapiPrivateKey (CryptKey that represents a CAPI Private Key).
     */
    public static CapiPrivateKey importPrivateKey(final CryptProvider cryptProvider, final PrivateKey privateKey,
            final KeyUsage protection, int dwFlags, boolean requireSecureKeyImport) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Key usage bits 0xC select keyEncipherment (0x4) or dataEncipherment (0x8). For example,
        // a usage of digitalSignature alone (0x1) gives AT_SIGNATURE.
        return importPrivateKey(cryptProvider, privateKey, ((protection == null) ||
                ((protection.get() & 0xC) != 0)) ?
                KeySpec.AT_KEYEXCHANGE:KeySpec.AT_SIGNATURE, dwFlags, requireSecureKeyImport);
    }

    /**
     * Attempt to import an RSA PrivateKey into MS-CAPI.
     * <p>This method first attempts to import the key securely: a symmetric key generated in Java encrypts the private key,
     * and that symmetric key is itself imported encrypted under a key exchange key pair generated in CAPI. If this secure
     * approach fails, the key is imported in-the-clear, unless running in FIPS mode or secure key import is required.</p>
     *
     * @param cryptProvider the CSP
     * @param privateKey the RSA Private Key
     * @param keySpec the Key Specification that identifies either a Signing or "KeyExchange" Private Key.
     * @param dwFlags the "flags" that should be passed to the CAPI.
     * @param requireSecureKeyImport whether importing the key in-the-clear is forbidden.
     *
     * @return the CapiPrivateKey (CryptKey that represents a CAPI Private Key).
     */
    public static CapiPrivateKey importPrivateKey(final CryptProvider cryptProvider, final PrivateKey privateKey,
            final KeySpec keySpec, int dwFlags, boolean requireSecureKeyImport) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        try {
            if("RSA".equalsIgnoreCase(privateKey.getAlgorithm())) {
                // (1) Discover which symmetric ciphers are supported by the CAPI provider
                boolean supportsAES256 = false;
                boolean supportsAES192 = false;
                boolean supportsAES128 = false;
                boolean supportsAES = false;
                boolean supportsTRIPLEDES = false;
                int aesKeyLength = -1;
                // Check if Java can support strong crypto, if not we need to act accordingly...
                boolean veryStrongCryptoAllowed = true;
                try {
                    Initializer.assertVeryStrongCryptoAllowed();
                } catch(Exception e) {
                    veryStrongCryptoAllowed = false;
                }
                // Check the CAPI providers supported symmetric ciphers...
                for (ProviderAlgorithmInfo cryptCapability : cryptProvider.getSupportedAlgorithms()) {
                    // AES-256 and AES-192 are counted as supported only when the JRE allows very
                    // strong crypto, since the Java side must generate and use a key of that
                    // length.
                    if (veryStrongCryptoAllowed && DataEncryptionAlgorithms.CALG_AES_256.equals(cryptCapability.getAlgId())) {
                        // Java can support strong crypto and the CAPI Provider supports this AES algorithm...
                        supportsAES256 = true;
                    }
                    if (veryStrongCryptoAllowed && DataEncryptionAlgorithms.CALG_AES_192.equals(cryptCapability.getAlgId())) {
                        // Java can support strong crypto and the CAPI Provider supports this AES algorithm...
                        supportsAES192 = true;
                    }
                    if (DataEncryptionAlgorithms.CALG_AES_128.equals(cryptCapability.getAlgId())) {
                        supportsAES128 = true;
                    }
                    // A generic CALG_AES entry carries its key length in getMaxLen; that value is
                    // capped at 128 when strong crypto is unavailable so that only AES-128 can be
                    // chosen.
                    if (DataEncryptionAlgorithms.CALG_AES.equals(cryptCapability.getAlgId())) {
                        supportsAES = true;
                        aesKeyLength = cryptCapability.getMaxLen();
                        // Check if Java can support strong crypto, if not we need to act accordingly...
                        if((aesKeyLength > 128) && !veryStrongCryptoAllowed) {
                            // Java cannot support strong crypto, reduce the acceptable aes key length...
                            aesKeyLength = 128;
                        }
                    }
                    if (DataEncryptionAlgorithms.CALG_3DES.equals(cryptCapability.getAlgId())) {
                        supportsTRIPLEDES = true;
                    }
                }
                // (2) Choose the symmetric algorithm used to encrypt the private key, strongest first
                DataEncryptionAlgorithms importSymmEncAlg;
                EntrustSymmEncConfig importSymmEncAlgConfig;
                // Algorithms are tried strongest first, so a CSP offering both AES-256 and 3DES
                // gets AES-256.
                if(supportsAES256 || ((supportsAES) && (aesKeyLength == 256))) {
                    importSymmEncAlg = DataEncryptionAlgorithms.CALG_AES_256;
                    importSymmEncAlgConfig = EntrustSymmEncConfig.AES_CBC_256;
                } else if(supportsAES192 || ((supportsAES) && (aesKeyLength == 192))) {
                    importSymmEncAlg = DataEncryptionAlgorithms.CALG_AES_192;
                    importSymmEncAlgConfig = EntrustSymmEncConfig.AES_CBC_192;
                } else if(supportsAES128 || ((supportsAES) && (aesKeyLength == 128))) {
                    importSymmEncAlg = DataEncryptionAlgorithms.CALG_AES_128;
                    importSymmEncAlgConfig = EntrustSymmEncConfig.AES_CBC_128;
                } else if(supportsTRIPLEDES) {
                    importSymmEncAlg = DataEncryptionAlgorithms.CALG_3DES;
                    importSymmEncAlgConfig = EntrustSymmEncConfig.TRIPLEDES_CBC_192;
                } else {
                    // If no usable cipher is found, this exception also triggers the in-the-clear
                    // fallback below, unless that is forbidden.
                    throw new CapiException("The "+cryptProvider.getProviderInfo().getProviderName()+
                            " MSCAPI CSP does not support either the AES or DESede symmetric cipher; "+
                            "support for one of these algorithms is necessary for secure key import");
                }
                int cipherMode = 1; // CBC
                int paddingMode = 1; // PKCS#5 & PKCS#7
                EntrustAsymKeyType importAsymKeyType = EntrustAsymKeyType.getInstance(privateKey);
                KeyExchangeAlgorithms importPrivateKeyAsymAlg = KeyExchangeAlgorithms.CALG_RSA_KEYX;
                JniCapi.traceLog.trace("MSCAPI secure key import protection details: [CSP: "+cryptProvider.getProviderInfo().getProviderName()+
                        ", ImportSymmEncAlg: "+importSymmEncAlgConfig+", ImportAsymKeyType: "+importAsymKeyType+", Payload: "+
                        importAsymKeyType+" Private Key]");
                AlgorithmID importSymmAlgId = new AlgorithmID(importSymmEncAlgConfig.getAlgorithmOid());
                SecretKey importKeySymm;
                try {
                    KeyGenerator keyGen = importSymmAlgId.getKeyGeneratorInstance();
                    // The key length comes from the chosen config and therefore always matches the
                    // CAPI ALG_ID written into the SIK blob in step 6.
                    keyGen.init(importSymmEncAlgConfig.getKeyLengthBits());
                    importKeySymm = keyGen.generateKey();
                } catch (Exception exception) {
                    throw new CapiException("Attempt to generate symmetric secure key import key in Java failed", exception);
                }
                byte[] privateKeyBlob = encodePrivateKey(privateKey, keySpec); // Note: this contains secret key material so make sure it gets wiped
                byte[] ivValues;
                byte[] keyBlob;
                try {
                    // (3) Encrypt the private key (all but the 8 byte header) using the sym key generated above
                    Cipher symmCipher = importSymmAlgId.getCipherInstance();
                    symmCipher.init(Cipher.ENCRYPT_MODE, importKeySymm);
                    // Only the key body after the 8 byte header is encrypted; the header is copied
                    // into the new blob in the clear so CAPI can read the blob type and algorithm
                    // before decrypting.
                    byte[] privateKeyCipherText = symmCipher.doFinal(privateKeyBlob, 8, privateKeyBlob.length-8);
                    ivValues = symmCipher.getIV();
                    // (4) Construct Key Blob for the secure key import operation
                    byte[] symmSecureKeyImportKeyBlob = new byte[8 + privateKeyCipherText.length];
                    symmSecureKeyImportKeyBlob[0] = privateKeyBlob[0]; // bType
                    symmSecureKeyImportKeyBlob[1] = privateKeyBlob[1]; // bVersion
                    symmSecureKeyImportKeyBlob[2] = privateKeyBlob[2]; // reserved1
                    symmSecureKeyImportKeyBlob[3] = privateKeyBlob[3]; // reserved2
                    symmSecureKeyImportKeyBlob[4] = privateKeyBlob[4]; // algId
                    symmSecureKeyImportKeyBlob[5] = privateKeyBlob[5]; // algId
                    symmSecureKeyImportKeyBlob[6] = privateKeyBlob[6]; // algId
                    symmSecureKeyImportKeyBlob[7] = privateKeyBlob[7]; // algId
                    System.arraycopy(privateKeyCipherText, 0, symmSecureKeyImportKeyBlob, 8, privateKeyCipherText.length);
                    keyBlob = symmSecureKeyImportKeyBlob;
                } catch (Exception exception) {
                    throw new CapiException("Attemtpt to encrypt the private key using the symmetric secure key "+
                            "import key in Java failed", exception);
                } finally {
                    // The plaintext blob is wiped on every path, including when encryption throws,
                    // because it holds the private key components.
                    SecureUtils.wipe(privateKeyBlob); privateKeyBlob = null;
                }
                // (4) Generate an asymmetric secure key import key pair
                KeyPair importKeyAsym;
                try {
                    // This key pair is generated as AT_KEYEXCHANGE with no flags, so it is not
                    // exportable through dwFlags and only serves to wrap the symmetric key.
                    importKeyAsym = generateKeyPair(cryptProvider, importAsymKeyType, KeySpec.AT_KEYEXCHANGE, 0);
                } catch (Exception exception) {
                    throw new CapiException("Attempt to generate the public/private secure key import key pair in MSCAPI failed", exception);
                }
                // (5) Encrypt the symmetric SIK key
                byte[] ciphertextSymmSIKBlob;
                try {
                    // The public half of the CAPI key pair is an ordinary Java key after
                    // exportPublicKey, so the symmetric key can be wrapped in Java with the
                    // Entrust provider.
                    Cipher asymCipher = Cipher.getInstance("RSA", "Entrust");
                    asymCipher.init(Cipher.ENCRYPT_MODE, importKeyAsym.getPublic());
                    byte[] plaintextSymmSIKBlob = importKeySymm.getEncoded();
                    try {
                        ciphertextSymmSIKBlob = asymCipher.doFinal(plaintextSymmSIKBlob);
                    } finally {
                        SecureUtils.wipe(plaintextSymmSIKBlob); plaintextSymmSIKBlob = null; // secret key bytes
                    }
                } catch (Exception exception) {
                    throw new CapiException("Attempt to encrypt the symmetric secure key import key using the "+
                            "public security key import key in Java failed", exception);
                }
                // (6) Securely import the symmetric secure key import key into MSCAPI
                CryptKey hImportKeySymm;
                try {
                    // The 12 byte header holds a 4 byte blob header (type 1, version 2, two
                    // reserved zero bytes), the ALG_ID of the symmetric key at offset 4 and the
                    // ALG_ID of the wrapping key at offset 8, followed by the RSA ciphertext.
                    byte[] sikBlob = new byte[12+ciphertextSymmSIKBlob.length];
                    sikBlob[0] = 1; // bType
                    sikBlob[1] = 2; // bVersion
                    CapiUtils.writeIntLittleEndian(sikBlob, 4, importSymmEncAlg.getValue()); // ALG_ID
                    CapiUtils.writeIntLittleEndian(sikBlob, 8, importPrivateKeyAsymAlg.getValue()); // CALG_RSA_KEYX
                    CapiUtils.copyReversed(sikBlob, 12, ciphertextSymmSIKBlob, 0, ciphertextSymmSIKBlob.length);
                    // The symmetric key is unwrapped inside CAPI using the private half of the
                    // pair generated above, so its plaintext never crosses the JNI boundary.
                    hImportKeySymm = JniCapi.importKey(cryptProvider, sikBlob, ((CapiPrivateKey)importKeyAsym.getPrivate()).getCryptKey(), dwFlags);
                } catch (Exception exception) {
                    throw new CapiException("Attempt to securely import the symmetric secure key import key into MSCAPI failed", exception);
                }
                // (7) Set the mode, padding mode, and IV and securely import the private key
                CryptKey keySymm;
                // Mode, IV and padding must be set on the imported symmetric key before the
                // private key blob is imported, because CAPI decrypts the blob with those
                // settings; they must match the Java cipher that encrypted it.
                try {
                    // Set the mode
                    byte[] modeBin = new byte[4];
                    CapiUtils.writeIntLittleEndian(modeBin, 0, cipherMode); // CBC == 1
                    hImportKeySymm.setKeyParam(KeyParam.KP_MODE, modeBin); // KP_MODE (1 == CBC)
                    // Set the IV
                    hImportKeySymm.setKeyParam(KeyParam.KP_IV, ivValues);
                    // Set the padding mode
                    byte[] paddingBin = new byte[4];
                    CapiUtils.writeIntLittleEndian(paddingBin, 0, paddingMode); // PKCS#5 & PKCS#7
                    hImportKeySymm.setKeyParam(KeyParam.KP_PADDING, paddingBin); // KP_PADDING (1 == PKCS5/7 padding)
                    // Import the key...
                    keySymm = JniCapi.importKey(cryptProvider, keyBlob, hImportKeySymm, dwFlags);
                } catch (Exception exception) {
                    throw new CapiException("Attempt to securely import the private key into MSCAPI failed", exception);
                }
                return CapiPrivateKey.getInstance(keySymm);
            } else {
                throw new IllegalArgumentException("Secure key import is only supported for RSA private keys; found: "+privateKey.getAlgorithm());
            }
        } catch (Exception exception) {
            // If it is FIPS Compliant, do NOT allow the RSA key to be directly imported in the clear
            if(SecurityEngine.isInFIPSMode()) {
                throw new SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be imported "+
                        "into MSCAPI in the clear (unprotected): "+exception.getMessage());
            }
            // If secure key import is required, do NOT allow the RSA key to be directly imported in the clear
            if(requireSecureKeyImport) {
                throw new SecurityException("Secure Key Imported is required, private keys cannot be imported "+
                                "into MSCAPI in the clear (unprotected): "+exception.getMessage());
            }
            // Failed an attempt to import the key securely, now attempt to import the key in-the-clear (unprotected)...
            JniCapi.traceLog.trace("Attempt to securely import private key into MSCAPI failed; will re-attempt "+
                    "in the clear (unprotected)", exception);
            // (8) Import the key in-the-clear (unprotected)
            try {
                // The blob is encoded a second time because the copy from the secure attempt has
                // already been wiped.
                byte[] privateKeyBlob = encodePrivateKey(privateKey, keySpec); // Note: this contains secret key material so make sure it gets wiped
                try {
                    CryptKey keyPrivate = JniCapi.importKey(cryptProvider, privateKeyBlob, null, dwFlags);
                    return CapiPrivateKey.getInstance(keyPrivate);
                } finally {
                    SecureUtils.wipe(privateKeyBlob); privateKeyBlob = null;
                }
            } catch (Exception exception2) {
                throw new CapiException("Attempt to import private key into MSCAPI failed", exception2);
            }
        }
    }

    /**
     * Generates a KeyPair in CAPI
     *
     * <p>RSA keys support both the <code>AT_KEYEXCHANGE</code> and <code>AT_SIGNATURE</code> key specs,
     * DSA keys only support <code>AT_SIGNATURE</code>.</p>
     *
     * @param toolkitCryptProvider the CAPI CSP/KSP Information class for the CSP in which you would like to generate the key pair.
     * @param keyType the Entrust Asymmetric Key Type that defines the Key Type and Key Length/Size.
     * @param keySpec the Key Spec that determines whether this is a Signing or Key Exchange Key Pair.
     * @param dwFlags the key generation flags (low word).
     *
     * @return KeyPair the CAPI Key Pair.
     */
    public static KeyPair generateKeyPair(CryptProvider toolkitCryptProvider, EntrustAsymKeyType keyType, KeySpec keySpec, int dwFlags) throws CapiException {
        Fips140AuditLogger.writeFipsAuditLog("Key Generation: Generating Key in CAPI");

        CryptKey privateCapiKey;
        // Check to see which algorithm to use...
        SecurityEngine.assertCryptoOperationsAllowed();
        // Check for the enhanced provider
        boolean isEnhanced = false;
        // The provider name is matched exactly and case-sensitively; any other name uses the
        // standard CALG values.
        if (toolkitCryptProvider.getProviderInfo().getProviderName().equals("Entrust Enhanced Cryptographic Provider")) {
            isEnhanced = true;
        }

        if("RSA".equalsIgnoreCase(keyType.getKeyAlgorithm())) {
            if(KeySpec.AT_KEYEXCHANGE.equals(keySpec)) {
                KeyExchangeAlgorithms keyAlg;
                if (isEnhanced) {
                    // For the enhanced provider, the key spec value itself is passed as the
                    // algorithm, which asks CAPI for the container's key of that spec rather than
                    // a specific CALG.
                    keyAlg = new KeyExchangeAlgorithms(KeySpec.AT_KEYEXCHANGE.getValue());
                } else {
                    keyAlg = KeyExchangeAlgorithms.CALG_RSA_KEYX;
                }
                // key size in the high word, flags in the low word
                int keyParams = ((keyType.getKeySizeBits() << 16) | (dwFlags & 0xFFFF));
                privateCapiKey = JniCapi.generateKey(toolkitCryptProvider, keyAlg, keyParams);
            } else if(KeySpec.AT_SIGNATURE.equals(keySpec)) {
                SignatureAlgorithms keyAlg;
                if (isEnhanced) {
                    keyAlg = new SignatureAlgorithms(KeySpec.AT_SIGNATURE.getValue());
                } else {
                    keyAlg = SignatureAlgorithms.CALG_RSA_SIGN;
                }
                // key size in the high word, flags in the low word
                int keyParams = ((keyType.getKeySizeBits() << 16) | (dwFlags & 0xFFFF));
                privateCapiKey = JniCapi.generateKey(toolkitCryptProvider, keyAlg, keyParams);
            } else {
                Fips140AuditLogger.writeFipsAuditLog("Key Generation: Logic Error Occurred when generating RSA key", Level.SEVERE);
                throw new EntrustLogicError();
            }
        } else if("DSA".equalsIgnoreCase(keyType.getKeyAlgorithm()))  {
            if(KeySpec.AT_KEYEXCHANGE.equals(keySpec)) {
                Fips140AuditLogger.writeFipsAuditLog("Key Generation:  Unsupported key spec; DSA keys only support the 'AT_SIGNATURE("+KeySpec.AT_SIGNATURE.getValue()+")' key spec, found 'AT_KEYEXCHANGE("+KeySpec.AT_KEYEXCHANGE.getValue()+")'", Level.SEVERE);
                throw new CapiException("Unsupported key spec; DSA keys only support the 'AT_SIGNATURE("+KeySpec.AT_SIGNATURE.getValue()+")' key spec, found 'AT_KEYEXCHANGE("+KeySpec.AT_KEYEXCHANGE.getValue()+")'");
            } else if(KeySpec.AT_SIGNATURE.equals(keySpec)) {
                // key size in the high word, flags in the low word
                int keyParams = ((keyType.getKeySizeBits() << 16) | (dwFlags & 0xFFFF));
                privateCapiKey = JniCapi.generateKey(toolkitCryptProvider, SignatureAlgorithms.CALG_DSS_SIGN, keyParams);
            } else {
                Fips140AuditLogger.writeFipsAuditLog("Key Generation: Logic Error Occurred when generating DSA key", Level.SEVERE);
                throw new EntrustLogicError();
            }
        } else {
            Fips140AuditLogger.writeFipsAuditLog("Key Generation:  Unsupported key type algorithm; found: '"+
                    keyType.getKeyAlgorithm()+"', supported: ['RSA', 'DSA']", Level.SEVERE);
            throw new CapiException("Unsupported key type algorithm; found: '"+keyType.getKeyAlgorithm()+
                    "', supported: ['RSA', 'DSA']");
        }
        // The public key is exported from the new CAPI key, while the private key stays in CAPI
        // and is wrapped as a CapiPrivateKey handle.
        return new KeyPair(privateCapiKey.exportPublicKey(), CapiPrivateKey.getInstance(privateCapiKey));
    }

    /**
     * Create a key blob to import.
     *
     * @param jKey the RSA (CRT), EC or DSA private key to encode.
     * @param dwKeySpec the key spec of the key.
     * @return the MSCAPI private key blob.
     * @throws com.solrator.toolkit.exceptions.CapiException if the key or its key spec is not supported.
     */
    public static byte[] encodePrivateKey(PrivateKey jKey, KeySpec dwKeySpec) throws CapiException {
        byte[] keyBlob;
        SecurityEngine.assertCryptoOperationsAllowed();
        // Based on the Key Algorithm set the Algorithm specific parameter values for the capi key blob.
        if (jKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) jKey;
            int bitLen = privateKey.getModulus().bitLength();
            // 20 byte header, then modulus, primes, exponents, coefficient and private exponent
            keyBlob = new byte[20 + (bitLen >> 1) + (bitLen >> 4)];
            keyBlob[0] = 7; // bType
            keyBlob[1] = 2; // bVersion
            // keyBlob[2-3] = reserved
            int keyAlg; // If dwKeySpec is AT_KEYEXCHANGE then CALG_RSA_KEYX else CALG_RSA_SIGN
            if(dwKeySpec == KeySpec.AT_KEYEXCHANGE) {
                keyAlg = KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue();
            } else if(dwKeySpec == KeySpec.AT_SIGNATURE) {
                keyAlg = SignatureAlgorithms.CALG_RSA_SIGN.getValue();
            } else {
                throw new EntrustLogicError();
            }
            CapiUtils.writeIntLittleEndian(keyBlob, 4, keyAlg);
            CapiUtils.writeIntLittleEndian(keyBlob, 8, 0x32415352); // magic == RSA2
            CapiUtils.writeIntLittleEndian(keyBlob, 12, bitLen);
            // Only the low 32 bits of the public exponent fit in the blob's pubexp field;
            // intValue() silently truncates any larger exponent.
            int value = privateKey.getPublicExponent().intValue();
            CapiUtils.writeIntLittleEndian(keyBlob, 16, value);
            int offset = 20;
            CapiUtils.encodeBigInteger(keyBlob, offset, bitLen >> 3, privateKey.getModulus());
            offset += (bitLen >> 3); // 1 * b/8 bytes
            CapiUtils.encodeBigInteger(keyBlob, offset, bitLen >> 4, privateKey.getPrimeP());
            // The trailing offset comments give the position reached relative to the start of the
            // body, not counting the 20 byte header.
            offset += (bitLen >> 4); // 1.5 * b/8 bytes
            CapiUtils.encodeBigInteger(keyBlob, offset, bitLen >> 4, privateKey.getPrimeQ());
            offset += (bitLen >> 4); // 2 * b/8 bytes
            CapiUtils.encodeBigInteger(keyBlob, offset, bitLen >> 4, privateKey.getPrimeExponentP());
            offset += (bitLen >> 4); // 2.5 * b/8 bytes
            CapiUtils.encodeBigInteger(keyBlob, offset, bitLen >> 4, privateKey.getPrimeExponentQ());
            offset += (bitLen >> 4); // 3 * b/8 bytes
            CapiUtils.encodeBigInteger(keyBlob, offset, bitLen >> 4, privateKey.getCrtCoefficient());
            offset += (bitLen >> 4); // 3.5 * b/8 bytes
            CapiUtils.encodeBigInteger(keyBlob, offset, bitLen >> 3, privateKey.getPrivateExponent());
        } else if (jKey instanceof ECPrivateKey) {
            ECPrivateKey privateKey = (ECPrivateKey) jKey;
            int bitlen;
            int magic;
            ECPoint q;

            ECParameterSpec spec = privateKey.getParams();
            EllipticCurve curve = spec.getCurve();
            java.security.spec.ECField field = curve.getField();
            bitlen = field.getFieldSize();

            try {
                // Only the P-256, P-384 and P-521 domains map to an MSCAPI magic value; any other
                // curve fails here and is reported as an unsupported domain.
                if(EcParameterFactory.isSameDomain(EcParameterFactory.getInstance("EC-P-256"), spec)) {
                    magic = ecP256Magic;
                } else if(EcParameterFactory.isSameDomain(EcParameterFactory.getInstance("EC-P-384"), spec)) {
                    magic = ecP384Magic;
                } else if(EcParameterFactory.isSameDomain(EcParameterFactory.getInstance("EC-P-521"), spec)) {
                    magic = ecP521Magic;
                } else {
                    throw new UnsupportedECDomainException(bitlen);
                }
                // The public point is recomputed from the private scalar because the blob has to
                // carry Qx and Qy alongside d.
                q = EcKeyPairGenerator.calculatePublicKey(privateKey).getW();
            } catch (Exception exception) {
                throw new CapiException("Unsupported EC domain; MS-CAPI only supports the followig EC domains ['EC-P-256', 'EC-P-384', 'EC-P-521']", exception);
            }
            // Qx, Qy and d each take the field size rounded up to whole bytes
            int dwPublicKeyLength = (bitlen + 7) >> 3;
            // 8 bytes for magic (4) and component length (4), then Qx, Qy and d
            keyBlob = new byte[8 + 3 * dwPublicKeyLength];
            CapiUtils.writeIntLittleEndian(keyBlob, 0, magic);
            CapiUtils.writeIntLittleEndian(keyBlob, 4, (bitlen + 7) >>> 3);
            int offset = 8;
            // Passing false selects the other byte order than the RSA and DSA fields, which
            // decodePrivateKey mirrors when it reads d.
            CapiUtils.encodeBigInteger(keyBlob, offset, dwPublicKeyLength, q.getAffineX(), false);
            offset += dwPublicKeyLength;
            CapiUtils.encodeBigInteger(keyBlob, offset, dwPublicKeyLength, q.getAffineY(), false);
            offset += dwPublicKeyLength;
            // Get the private key bytes...
            CapiUtils.encodeBigInteger(keyBlob, offset, dwPublicKeyLength, privateKey.getS(), false);
        } else if (jKey instanceof DSAPrivateKey) {
            DSAPrivateKey privateKey = (DSAPrivateKey) jKey;

            int bitlen = privateKey.getParams().getP().bitLength();

            // The DSA blob size is 16 header bytes, p and g at b/8 bytes each, q and x at 20 bytes
            // each, and a trailing 24 byte DSSSEED. For 1024 bits that is 16 + 256 + 40 + 24 = 336
            // bytes.
            keyBlob = new byte[56 + (bitlen >> 2) + 24];

            // btype
            keyBlob[0] = 7;

            // bversion
            keyBlob[1] = 2;

            // AlgId
            if (dwKeySpec == KeySpec.AT_KEYEXCHANGE) {
                throw new CapiException("Invalid key sage for a DSA key; found: 'AT_KEYEXCHANGE("+
                        KeySpec.AT_KEYEXCHANGE.getValue()+"), supported: 'AT_SIGNATURE("+
                        KeySpec.AT_SIGNATURE.getValue()+")");
            } else if (dwKeySpec != KeySpec.AT_SIGNATURE) {
                throw new EntrustLogicError();
            }
            CapiUtils.writeIntLittleEndian(keyBlob, 4, SignatureAlgorithms.CALG_DSS_SIGN.getValue());

            // magic == DSS2
            CapiUtils.writeIntLittleEndian(keyBlob, 8, 0x32535344);
            CapiUtils.writeIntLittleEndian(keyBlob, 12, bitlen);

            // (P, Q, G, X)
            DSAParams param = privateKey.getParams();
            int offset = 16; // bytes

            // P
            CapiUtils.encodeBigInteger(keyBlob, offset, bitlen >> 3, param.getP());
            offset += (bitlen >> 3);

            // Q
            CapiUtils.encodeBigInteger(keyBlob, offset, 20, param.getQ());
            // q and x are fixed at 160 bits, so only DSA domains with a 160 bit q can be encoded.
            offset += 20; // 160 bits

            // G
            CapiUtils.encodeBigInteger(keyBlob, offset, bitlen >> 3, param.getG());
            offset += (bitlen >> 3);

            // X
            CapiUtils.encodeBigInteger(keyBlob, offset, 20, privateKey.getX());
            offset += 20; // 160 bits
            // Setting the seed counter to 0xFFFFFFFF marks the DSSSEED as absent, so the remaining
            // 20 seed bytes stay zero.
            CapiUtils.writeIntLittleEndian(keyBlob, offset, 0xFFFFFFFF);

        } else {
            throw new CapiException("Unsupported private key; found: "+jKey.getClass().getName()+", supported: ["+
                    RSAPrivateCrtKey.class.getName()+", "+ECPrivateKey.class.getName()+", "+DSAPrivateKey.class.getName()+"]");
        }
    
        return keyBlob;
    }

    /**
     * Decode the provided MSCAPI encoded key blob into a Java Private Key
     * @param keyBlob the byte array containing the Private Key in the MSCAPI format.
     *
     * @return the Java PrivateKey (RSAPrivateKey, ECPrivateKey, or DSAPrivateKey)
     */
    public static PrivateKey decodePrivateKey(byte[] keyBlob) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        PrivateKey privateKey = null;
        // Check to see if we have enough bytes to determine the type of key...
        try {
            // Blobs shorter than 8 bytes cannot hold either the 8 byte header or the EC magic and
            // length fields.
            if((keyBlob != null) && (keyBlob.length >= 8)) {
                // A first byte of 7 marks an RSA or DSA private key blob; anything else is read as
                // an EC blob that starts with a 4 byte magic value.
                if(keyBlob[0] == 7) {
                    int algId = CapiUtils.readIntLittleEndian(keyBlob, 4);
                    if ((algId == KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue()) || (algId == SignatureAlgorithms.CALG_RSA_SIGN.getValue())) {
                        // RSA Blob
                        try {
                            if(keyBlob.length < 20) {
                                // The key blob does not have any data in it...
                                throw new InvalidKeyException("Must contain at least 20 bytes");
                            }
                            // (1) read bitlength of modulus...
                            int bitlen = CapiUtils.readIntLittleEndian(keyBlob, 12);
                            if(bitlen < 0) {
                                throw new CapiException("Invalid bitlen component; bitlen must be a positive integer, found: "+bitlen);
                            }
                            // (2) read RSA exponent (up to a max of 32 bits)...
                            int value = CapiUtils.readIntLittleEndian(keyBlob, 16);
                            // This mirrors the encodePrivateKey size: 20 header bytes plus 4.5 *
                            // bitlen/8. Checking it up front keeps the reads below inside the
                            // array.
                            if(keyBlob.length < (20 + (bitlen >>> 1) + (bitlen >>> 4))) {
                                // The key blob does not contain the correct amount of data...
                                throw new InvalidKeyException("One or more RSA private key components are missing or incomplete");
                            }
                            int offset = 20;
                            // (3) read modulus (n)...
                            BigInteger modulus = CapiUtils.readBigInteger(keyBlob, offset, bitlen >>> 3);
                            offset += (bitlen >> 3);
                            // (4) read factor 1 (p)...
                            BigInteger keyFactor1 = CapiUtils.readBigInteger(keyBlob, offset, bitlen >>> 4);
                            offset += (bitlen >> 4);
                            // (5) read factor 2 (q)...
                            BigInteger keyFactor2 = CapiUtils.readBigInteger(keyBlob, offset, bitlen >>> 4);
                            offset += (bitlen >> 4);
                            // (6) read exponent 1 (DP)...
                            BigInteger keyExpFactor1 = CapiUtils.readBigInteger(keyBlob, offset, bitlen >>> 4);
                            offset += (bitlen >> 4);
                            // (7) read exponent 2 (DQ)...
                            BigInteger keyExpFactor2 = CapiUtils.readBigInteger(keyBlob, offset, bitlen >>> 4);
                            offset += (bitlen >> 4);
                            // (8) read the CRT Coefficient (QInv)
                            BigInteger keyCrtCoefficient = CapiUtils.readBigInteger(keyBlob, offset, bitlen >>> 4);
                            offset += (bitlen >> 4);
                            // (9) read the Private Key Exponent (D)
                            BigInteger keyPrivExp = CapiUtils.readBigInteger(keyBlob, offset, bitlen >>> 3);
                            // Create the RSA Private Key
                            privateKey = new RSAPrivateKey(modulus, BigInteger.valueOf(value), keyPrivExp, keyFactor1, keyFactor2,
                                    keyExpFactor1, keyExpFactor2, keyCrtCoefficient);
                        } catch (Exception exception) {
                            throw new CapiException("Invalid MSCAPI RSA private key blob", exception);
                        }
                    } else if(algId == SignatureAlgorithms.CALG_DSS_SIGN.getValue()) {
                        // DSA Blob
                        try {
                            // DSA blobs only need 16 bytes to reach the bitlen field, although the
                            // message mentions 20 bytes.
                            if(keyBlob.length < 16) {
                                // The key blob does not have any data in it...
                                throw new InvalidKeyException("Must contain at least 20 bytes");
                            }
                            // read bit length of P...
                            int bitlen = CapiUtils.readIntLittleEndian(keyBlob, 12);
                            if(bitlen < 0) {
                                throw new CapiException("Invalid bitlen component; bitlen must be a positive integer, found: "+bitlen);
                            }
                            // This requires room for p and g (bitlen/4 bytes together) plus 64
                            // bytes, which covers q, x and the 24 byte seed structure.
                            if(keyBlob.length < 16 + (bitlen >>> 2) + 64) {
                                // The key blob does not contain the correct amount of data...
                                throw new InvalidKeyException("One or more DSA private key components are missing or incomplete");
                            }
                            int offset = 16;
                            // P, Q (160 bits), G then X (160 bits)
                            BigInteger p = CapiUtils.readBigInteger(keyBlob, offset, bitlen >>> 3);
                            offset += (bitlen >>> 3);
                            BigInteger q = CapiUtils.readBigInteger(keyBlob, offset, 20);
                            offset += 20;
                            BigInteger g = CapiUtils.readBigInteger(keyBlob, offset, bitlen >>> 3);
                            offset += (bitlen >>> 3);
                            BigInteger x = CapiUtils.readBigInteger(keyBlob, offset, 20);
                            // The DSSSEED after x is not read; only x, p, q and g are used.
                            privateKey = new iaik.security.dsa.DSAPrivateKey(x, p, q, g);
                        } catch (Exception exception) {
                            throw new CapiException("Invalid MSCAPI DSA private key blob", exception);
                        }
                    } else {
                        // Unsupported alg for private key...
                        throw new InvalidKeyException("Invalid key algorithm; found: "+ algId+
                                "; supported: [CALG_RSA_KEYX(" + KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue() +
                                ", CALG_RSA_SIGN(" + SignatureAlgorithms.CALG_RSA_SIGN.getValue() +
                                ", CALG_DSS_SIGN(" + SignatureAlgorithms.CALG_DSS_SIGN.getValue()+")]");
                    }
                } else {
                    // Not a bType of 0x7, so the blob starts with an EC magic value...
                    int magic = CapiUtils.readIntLittleEndian(keyBlob, 0);
                    EcParameterSpecWithName domain;
                    switch (magic) {
                        case ecP256Magic:
                            domain = EcParameterFactory.getInstance("EC-P-256");
                            break;
                        case ecP384Magic:
                            domain = EcParameterFactory.getInstance("EC-P-384");
                            break;
                        case ecP521Magic:
                            domain = EcParameterFactory.getInstance("EC-P-521");
                            break;
                        default:
                            // The magic is shown in hex in the message so an unexpected blob type
                            // can be identified.
                            throw new InvalidKeyException("Unsupported key type; found: Unknown (0x"+Util.toString(magic).replace(":", "")+
                                    "), supported: ['RSA', 'EC-P-256', 'EC-P-384', 'EC-P-521', 'DSA']");
                    }
                    // Byte length of each of the components Qx, Qy and d
                    int componentLength = CapiUtils.readIntLittleEndian(keyBlob, 4);
                    if(componentLength < 0) {
                        throw new CapiException("Invalid length component; length must be a positive integer, found: "+componentLength);
                    }
                    // The blob must hold Qx, Qy and d, each componentLength bytes long, after the
                    // 8 byte header.
                    if(keyBlob.length < 8 + (3 * componentLength)) {
                        // The key blob does not contain the correct amount of data...
                        throw new InvalidKeyException("One or more EC private key components are missing or incomplete");
                    }
                    // Get d (aka S, which is the private key)
                    BigInteger d = CapiUtils.readBigInteger(keyBlob, 8 + (2 * componentLength), componentLength, false);
                    privateKey = new EcPrivateKey(d, domain);
                }
            } else {
                throw new InvalidKeyException("Key BLOB must contain at least 8 bytes");
            }
        } catch (Exception exception) {
            throw new CapiException("Invalid MSCAPI key blob", exception);
        }
        return privateKey;
    }

    /**
     * Decode the provided MSCAPI encoded key blob into a Java Public Key
     * @param pubKeyBin the byte array containing the Public Key in the MSCAPI format.
     *
     * @return the Java PublicKey (iaik based RSAPublicKey or DSAPublicKey)
     */
    private static PublicKey decodePublicKey(byte[] pubKeyBin) throws CapiException {
        PublicKey publicKey = null;
        try {
            // Check to see if we have enough bytes to determine the type of key...
            if((pubKeyBin != null) && (pubKeyBin.length >= 8)) {
                // Only PUBLICKEYBLOB (type 6) is accepted; the public key is obtained by exporting
                // with that type in exportPublicKey.
                if (pubKeyBin[0] == 6) {
                    int algId = CapiUtils.readIntLittleEndian(pubKeyBin, 4);
                    if ((algId == KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue()) || (algId == SignatureAlgorithms.CALG_RSA_SIGN.getValue())) {
                        // RSA Blob
                        try {
                            if(pubKeyBin.length < 20) {
                                // The public key blob does not have any data in it...
                                throw new InvalidKeyException("RSAPUBKEY is missing or incomplete");
                            }
                            // (1) read bitlength of modulus...
                            int bitlen = CapiUtils.readIntLittleEndian(pubKeyBin, 12);
                            if(bitlen < 0) {
                                throw new CapiException("Invalid bitlen component; bitlen must be a positive integer, found: "+bitlen);
                            }
                            // (2) read exponent (up to max of 32 bits)...
                            int value = CapiUtils.readIntLittleEndian(pubKeyBin, 16);
                            if(pubKeyBin.length < (20 + (bitlen >>> 3))) {
                                // The public key blob does not contain the correct amount of data...
                                throw new InvalidKeyException("One or more RSA public key compoennts are missing or incomplete");
                            }
                            // (3) read modulus (n)...
                            BigInteger modulus = CapiUtils.readBigInteger(pubKeyBin, 20, bitlen >>> 3);
                            publicKey = new RSAPublicKey(modulus, BigInteger.valueOf(value));
                        } catch (Exception exception) {
                            throw new CapiException("Invalid MSCAPI RSA public key blob", exception);
                        }
                    } else if(algId == SignatureAlgorithms.CALG_DSS_SIGN.getValue()) {
                        // DSA Blob
                        try {
                            if(pubKeyBin.length < 16) {
                                // The public key blob does not have any data in it...
                                throw new InvalidKeyException("DSSPUBKEY is missing or incomplete");
                            }
                            // (1) read bitlength of P...
                            int bitlen = CapiUtils.readIntLittleEndian(pubKeyBin, 12);
                            if(bitlen < 0) {
                                throw new CapiException("Invalid bitlen component; bitlen must be a positive integer, found: "+bitlen);
                            }
                            // A DSA public blob holds p, g and y at bitlen/8 bytes each, then q
                            // (20 bytes) and a 24 byte DSSSEED, which gives 44 fixed bytes.
                            if(pubKeyBin.length < 16 + (bitlen >>> 2) + (bitlen >>> 3) + 44) {
                                // The public key blob does not contain the correct amount of data...
                                throw new InvalidKeyException("One or more DSA public key compoennts are missing or incomplete");
                            }
                            int offset = 16;
                            BigInteger p = CapiUtils.readBigInteger(pubKeyBin, offset, bitlen >>> 3);
                            offset += (bitlen >>> 3);
                            BigInteger q = CapiUtils.readBigInteger(pubKeyBin, offset, 20); // q length of 160 bits
                            offset += 20;
                            BigInteger g = CapiUtils.readBigInteger(pubKeyBin, offset, bitlen >>> 3);
                            offset += (bitlen >>> 3);
                            BigInteger y = CapiUtils.readBigInteger(pubKeyBin, offset, bitlen >>> 3);
                            publicKey = new DSAPublicKey(y, p, q, g);
                        } catch (Exception exception) {
                            throw new CapiException("Invalid MSCAPI DSA public key blob", exception);
                        }
                    } else {
                        // Unsupported alg for public key...
                        throw new InvalidKeyException("Invalid key algorithm; found: "+ algId+
                                "; supported: [CALG_RSA_KEYX(" + KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue() +
                                ", CALG_RSA_SIGN(" + SignatureAlgorithms.CALG_RSA_SIGN.getValue() +
                                ", CALG_DSS_SIGN(" + SignatureAlgorithms.CALG_DSS_SIGN.getValue()+")]");
                    }
                } else {
                    throw new InvalidKeyException("Invalid key blob type; found: "+pubKeyBin[0]+
                            "; supported: [PUBLICKEYBLOB("+6+")]");
                }
            } else {
                throw new InvalidKeyException("PUBLICKEYSTRUC is missing or incomplete");
            }
        } catch (Exception exception) {
            throw new CapiException("Invalid MSCAPI key blob", exception);
        }

        return publicKey;
    }

    /**
     * Creates a CryptKey for the given native key handle.
     *
     * @param cryptProvider the CSP the key belongs to
     * @param hKey the native key handle
     */
    CryptKey(CryptProvider cryptProvider, long hKey) {
        super(hKey);
        // Every handle is added to the static registry so that printDebugInfo can list any that
        // are still open.
        registerHandle(handles, this);
        provider = cryptProvider;
    }

    /**
     * Destroy the CryptHandle.
     */
    @Override
    public void close() {
        // A zero handle means the key was already closed, so calling close twice does nothing.
        if (0 == getHandle()) {
            return;
        }
        try {
            JniCapi.destroyKey(this);
            unregisterHandle(handles, this, true);
        } catch (CapiException cx) {
            // The handle is not released when destroying it fails with Error.ERROR_BUSY.
            if (cx.getSystemError() != Error.ERROR_BUSY) {
                unregisterHandle(handles, this, true);
            }
        }

    }

    /**
     * Encrypt the provided data using the associated key.
     *
     * @param isFinal indicates the final block to encrypt.
     * @param data the data to encrypt.
     * @param dataStart the start index of the data to encrypt.
     * @param dataLen the length of the data to encrypt.
     *
     * @return the encryption results.
     *
     * @throws CapiException if the encryption fails.
     */
    public byte[] encrypt(boolean isFinal, byte[] data, int dataStart, int dataLen) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // dataStart + dataLen can overflow int and go negative, which would pass this check for
        // very large arguments.
        if ((dataStart < 0) || (dataLen < 0) || (dataStart + dataLen > data.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        return JniCapi.encryptData(this, null, isFinal, 0, data, dataStart, dataLen);
    }

    /**
     * Decrypt the provided data using the associated key.
     *
     * @param isFinal indicates the final block to decrypt.
     * @param data the data to decrypt.
     * @param dataStart the start index of the data to decrypt.
     * @param dataLen the length of the data to decrypt.
     *
     * @return the decryption results.
     *
     * @throws CapiException if the decryption fails.
     */
    public byte[] decrypt(boolean isFinal, byte[] data, int dataStart, int dataLen) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();

        if ((dataStart < 0) || (dataLen < 0) || (dataStart + dataLen > data.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        return JniCapi.decryptData(this, null, isFinal, 0, data, dataStart, dataLen);
    }


    /**
     * Returns the <code>CryptProvider</code> object for this key.
     * @return the CSP
     */
    public CryptProvider getCryptProvider() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return provider;
    }

    /**
     * Gets the algorithm used by this key.
     *
     * @return the algorithm
     */
    public KeyAlgorithms getAlgorithm() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // check for cached value
        if (null != cachedAlgorithm) {
            return cachedAlgorithm;
        }

        // get requested algorithm
        Algorithms kAlgorithm = Algorithms.intToAlgorithm(CapiConstants.bytesToInt(getKeyParameter(KeyParam.KP_ALGID), 0));

        // cache value if kAlgorithm is key algorithm
        if (kAlgorithm instanceof KeyAlgorithms) {
            cachedAlgorithm = (KeyAlgorithms) kAlgorithm;
        }

        return cachedAlgorithm;
    }

    /**
     * Gets the <code>KeySpec</code> for this <code>Key</code>
     *
     * @return the <code>KeySpec</code> for this <code>Key</code>
     */
    public KeySpec getKeySpec() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();

        KeySpec dwKeySpec;

        KeyAlgorithms dwAlgID = getAlgorithm();

        if (KeyExchangeAlgorithms.CALG_RSA_KEYX.equals(dwAlgID)) {
            dwKeySpec = KeySpec.AT_KEYEXCHANGE;
        } else if (SignatureAlgorithms.CALG_RSA_SIGN.equals(dwAlgID)) {
            dwKeySpec = KeySpec.AT_SIGNATURE;
        } else if(SignatureAlgorithms.CALG_DSS_SIGN.equals(dwAlgID)) {
            dwKeySpec = KeySpec.AT_SIGNATURE;
        } else {
            throw new CapiException("Unsupported key algorithm: " + getAlgorithm());
        }

        return dwKeySpec;
    }

    /**
     * Returns a key parameter of the associated CSP using a byte array
     * in Big Endian format.
     *
     * @param dwParameter the key parameter to retreive
     *
     * @return the retreived key parameter
     *
     * @throws com.solrator.toolkit.exceptions.CapiException if there was a problem getting
     * the key parameter
     *
     * @see KeyParam
     */
    public byte[] getKeyParameter(KeyParam dwParameter) throws CapiException {
        // CAPI returns little-endian (Intel) bytes; reversing them gives the big-endian form
        // documented for this method.
        return CapiUtils.reverseArray(getKeyParam(dwParameter));
    }

    /**
     * Returns a key parameter of the associated CSP as a Windows BLOB (in Intel-format bytes).
     *
     * @param dwParameter the key parameter to retreive.
     *
     * @return the retreived key parameter
     *
     * @throws com.solrator.toolkit.exceptions.CapiException if there was a problem getting
     * the key parameter.
     *
     * @see KeyParam
     */
    public byte[] getKeyParam(KeyParam dwParameter) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getKeyParam(this, dwParameter);
    }

    /**
     * Sets a key parameter of the associated CSP.
     *
     * @param dwParameter The key parameter to set
     * @param pbData a byte[] representation.  "The bytes must be in the Intel byte ordering.”
     *
     * @throws com.solrator.toolkit.exceptions.CapiException if there was a problem setting
     * the key parameter
     *
     * @see KeyParam
     */

    public void setKeyParam(KeyParam dwParameter, byte[] pbData) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.setKeyParam(this, dwParameter, pbData, 0);
    }

    /**
     * Exports the public key of this key as a Java public key.
     *
     * @return                the public key
     *
     * @throws com.solrator.toolkit.exceptions.CapiException
     * If the public key could not be exported or decoded
     */

    public PublicKey exportPublicKey() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // 6 requests PUBLICKEYBLOB, the only blob type decodePublicKey accepts.
        byte [] pubKeyBlob = JniCapi.exportKey(this, 6, 0); // PUBLICKEYBLOB
        return decodePublicKey(pubKeyBlob);
    }
}
