// Stand-in for a host that can't be had here: Windows CryptoAPI (the CSPs, their key containers and
// the system certificate stores), which the toolkit reaches through the natives of capi.JniCapi.
// The stand-in native library stubs/native/jnicapi.c (libJNICAPI_64.so) forwards each of those
// natives to the static method of the same name here. Everything is kept in memory for the life of
// the process.
package hosts;

import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.exceptions.CapiException;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Windows CryptoAPI as the toolkit uses it, emulated in memory.
 * <p>
 * Three software RSA CSPs are installed: "Microsoft Base Cryptographic Provider v1.0" and
 * "Microsoft Enhanced Cryptographic Provider v1.0" (PROV_RSA_FULL; the second also has 3DES), and
 * "Microsoft Enhanced RSA and AES Cryptographic Provider" (PROV_RSA_AES; AES and the SHA-2
 * hashes). They share one key storage of named key containers, each with at most one key exchange
 * and one signature RSA key pair. The system certificate stores ("MY", "CA", "ROOT", ...) keep
 * certificates with their properties.
 * <p>
 * Key blobs are in CryptoAPI's own layout (little-endian numbers). The JNI wrapper hands RSA
 * ciphertexts and signatures over in Java's byte order (big-endian), as the toolkit's callers use
 * them. Failures throw a CapiException carrying the Windows error code, as the wrapper does: in
 * particular ERROR_NO_MORE_ITEMS at the end of an enumeration and CRYPT_E_NOT_FOUND when no
 * certificate or property is found.
 */
public final class WindowsCryptoApi {

    static final int ERROR_INVALID_PARAMETER = 87;
    static final int ERROR_CALL_NOT_IMPLEMENTED = 120;
    static final int ERROR_NO_MORE_ITEMS = 259;
    static final int NTE_BAD_KEY = 0x80090003;
    static final int NTE_BAD_LEN = 0x80090004;
    static final int NTE_BAD_DATA = 0x80090005;
    static final int NTE_BAD_ALGID = 0x80090008;
    static final int NTE_BAD_TYPE = 0x8009000A;
    static final int NTE_BAD_KEY_STATE = 0x8009000B;
    static final int NTE_BAD_HASH_STATE = 0x8009000C;
    static final int NTE_NO_KEY = 0x8009000D;
    static final int NTE_EXISTS = 0x8009000F;
    static final int NTE_BAD_KEYSET = 0x80090016;
    static final int NTE_PROV_TYPE_NOT_DEF = 0x80090017;
    static final int NTE_KEYSET_NOT_DEF = 0x80090019;
    static final int NTE_PROV_TYPE_NO_MATCH = 0x8009001B;
    static final int CRYPT_E_NOT_FOUND = 0x80092004;
    static final int CRYPT_E_EXISTS = 0x80092005;
    static final int CRYPT_E_ASN1_BADTAG = 0x8009310B;

    private static final int AT_KEYEXCHANGE = 1;
    private static final int AT_SIGNATURE = 2;
    private static final int CALG_RSA_SIGN = 0x2400;
    private static final int CALG_RSA_KEYX = 0xA400;
    private static final int CALG_3DES = 0x6603;
    private static final int CALG_AES_128 = 0x660E;
    private static final int CALG_AES_192 = 0x660F;
    private static final int CALG_AES_256 = 0x6610;
    private static final int CALG_MD5 = 0x8003;
    private static final int CALG_SHA1 = 0x8004;
    private static final int CALG_SSL3_SHAMD5 = 0x8008;
    private static final int CALG_SHA_256 = 0x800C;
    private static final int CALG_SHA_384 = 0x800D;
    private static final int CALG_SHA_512 = 0x800E;

    private static final int CRYPT_VERIFYCONTEXT = 0xF0000000;
    private static final int CRYPT_NEWKEYSET = 0x8;
    private static final int CRYPT_DELETEKEYSET = 0x10;
    private static final int CRYPT_EXPORTABLE = 0x1;
    private static final int CRYPT_FIRST = 0x1;
    private static final int CRYPT_OAEP = 0x40;
    private static final int CRYPT_NOHASHOID = 0x1;

    private static final int PP_ENUMCONTAINERS = 2;
    private static final int PP_IMPTYPE = 3;
    private static final int PP_NAME = 4;
    private static final int PP_CONTAINER = 6;
    private static final int PP_ENUMALGS_EX = 22;

    private static final int KP_IV = 1;
    private static final int KP_PADDING = 3;
    private static final int KP_MODE = 4;
    private static final int KP_ALGID = 7;
    private static final int KP_BLOCKLEN = 8;
    private static final int KP_KEYLEN = 9;

    private static final int HP_ALGID = 1;
    private static final int HP_HASHVAL = 2;
    private static final int HP_HASHSIZE = 4;

    private static final int PUBLICKEYBLOB = 6;
    private static final int PRIVATEKEYBLOB = 7;
    private static final int SIMPLEBLOB = 1;

    private static final int CERT_STORE_PROV_MEMORY = 2;
    private static final int CERT_STORE_PROV_SYSTEM = 10;
    private static final int CERT_KEY_PROV_INFO_PROP_ID = 2;
    private static final int CERT_SHA1_HASH_PROP_ID = 3;
    private static final int CERT_FIND_SHA1_HASH = 1 << 16;
    private static final int CERT_FIND_PROPERTY = 5 << 16;

    /** The installed CSPs: name, type and the algorithms (ALG_ID, default, min and max length, name). */
    private static final Csp[] CSPS = {
        new Csp("Microsoft Base Cryptographic Provider v1.0", 1, new Object[][] {
            { CALG_RSA_SIGN, 512, 384, 16384, "RSA_SIGN" }, { CALG_RSA_KEYX, 512, 384, 16384, "RSA_KEYX" },
            { CALG_MD5, 128, 128, 128, "MD5" }, { CALG_SHA1, 160, 160, 160, "SHA-1" }, { CALG_SSL3_SHAMD5, 288, 288, 288, "SSL3 SHAMD5" } }),
        new Csp("Microsoft Enhanced Cryptographic Provider v1.0", 1, new Object[][] {
            { CALG_RSA_SIGN, 1024, 384, 16384, "RSA_SIGN" }, { CALG_RSA_KEYX, 1024, 384, 16384, "RSA_KEYX" },
            { CALG_3DES, 192, 192, 192, "3DES" }, { CALG_MD5, 128, 128, 128, "MD5" }, { CALG_SHA1, 160, 160, 160, "SHA-1" },
            { CALG_SSL3_SHAMD5, 288, 288, 288, "SSL3 SHAMD5" } }),
        new Csp("Microsoft Enhanced RSA and AES Cryptographic Provider", 24, new Object[][] {
            { CALG_RSA_SIGN, 1024, 384, 16384, "RSA_SIGN" }, { CALG_RSA_KEYX, 1024, 384, 16384, "RSA_KEYX" },
            { CALG_3DES, 192, 192, 192, "3DES" }, { CALG_AES_128, 128, 128, 128, "AES 128" }, { CALG_AES_192, 192, 192, 192, "AES 192" },
            { CALG_AES_256, 256, 256, 256, "AES 256" }, { CALG_MD5, 128, 128, 128, "MD5" }, { CALG_SHA1, 160, 160, 160, "SHA-1" },
            { CALG_SHA_256, 256, 256, 256, "SHA-256" }, { CALG_SHA_384, 384, 384, 384, "SHA-384" },
            { CALG_SHA_512, 512, 512, 512, "SHA-512" }, { CALG_SSL3_SHAMD5, 288, 288, 288, "SSL3 SHAMD5" } }) };

    /** The default CSP of each provider type. */
    private static final Map<Integer, Csp> DEFAULTS = new HashMap<Integer, Csp>();

    static {
        DEFAULTS.put(1, CSPS[1]);
        DEFAULTS.put(24, CSPS[2]);
    }

    private static final String[][] PROVIDER_TYPES = { { "1", "RSA Full (Signature and Key Exchange)" }, { "24", "RSA Full and AES" } };

    /** The key containers, by name in lower case (Windows compares them without case). */
    private static final Map<String, Container> containers = new TreeMap<String, Container>();

    /** The system certificate stores, by name in upper case. */
    private static final Map<String, List<Cert>> systemStores = new HashMap<String, List<Cert>>();

    /** The open handles. */
    private static final Map<Long, Object> handles = new HashMap<Long, Object>();

    private static long nextHandle = 0x10000;

    private static final SecureRandom random = new SecureRandom();

    private WindowsCryptoApi() {
    }

    // ------------------------------------------------------------------------------ CSPs

    public static synchronized long nativeCryptAcquireContext(String containerName, String providerName, int providerType, int flags) throws CapiException {
        Csp csp = providerName == null || providerName.isEmpty() ? DEFAULTS.get(providerType) : csp(providerName);
        if (csp == null) {
            throw error("CryptAcquireContext", providerName == null ? NTE_PROV_TYPE_NOT_DEF : NTE_KEYSET_NOT_DEF);
        }
        if (csp.type != providerType) {
            throw error("CryptAcquireContext", NTE_PROV_TYPE_NO_MATCH);
        }
        if ((flags & CRYPT_VERIFYCONTEXT) == CRYPT_VERIFYCONTEXT) {
            return handle(new Prov(csp, null));
        }
        String name = containerName == null || containerName.isEmpty() ? System.getProperty("user.name", "default") : containerName;
        String key = name.toLowerCase();
        Container container = containers.get(key);
        if ((flags & CRYPT_DELETEKEYSET) != 0) {
            if (container == null) {
                throw error("CryptAcquireContext", NTE_BAD_KEYSET);
            }
            containers.remove(key);
            return 0;
        }
        if ((flags & CRYPT_NEWKEYSET) != 0) {
            if (container != null) {
                throw error("CryptAcquireContext", NTE_EXISTS);
            }
            container = new Container(name);
            containers.put(key, container);
        } else if (container == null) {
            throw error("CryptAcquireContext", NTE_BAD_KEYSET);
        }
        return handle(new Prov(csp, container));
    }

    public static synchronized void nativeCryptReleaseContext(long hProv) throws CapiException {
        if (!(handles.remove(hProv) instanceof Prov)) {
            throw error("CryptReleaseContext", ERROR_INVALID_PARAMETER);
        }
    }

    public static synchronized String nativeCryptEnumProviderTypes(int index, int[] type) throws CapiException {
        if (index < 0 || index >= PROVIDER_TYPES.length) {
            throw error("CryptEnumProviderTypes", ERROR_NO_MORE_ITEMS);
        }
        type[0] = Integer.parseInt(PROVIDER_TYPES[index][0]);
        return PROVIDER_TYPES[index][1];
    }

    public static synchronized String nativeCryptEnumProviders(int index, int[] type) throws CapiException {
        if (index < 0 || index >= CSPS.length) {
            throw error("CryptEnumProviders", ERROR_NO_MORE_ITEMS);
        }
        type[0] = CSPS[index].type;
        return CSPS[index].name;
    }

    public static synchronized String nativeCryptGetDefaultProvider(int providerType, int flags) throws CapiException {
        Csp csp = DEFAULTS.get(providerType);
        if (csp == null) {
            throw error("CryptGetDefaultProvider", NTE_PROV_TYPE_NOT_DEF);
        }
        return csp.name;
    }

    public static synchronized byte[] nativeCryptGetProvParam(long hProv, int param, int flags) throws CapiException {
        Prov prov = get(hProv, Prov.class, "CryptGetProvParam");
        switch (param) {
            case PP_NAME:
                // The name comes without a terminating zero here, unlike PP_CONTAINER and unlike
                // CryptGetProvParam, which returns names zero-terminated.
                return prov.csp.name.getBytes(StandardCharsets.US_ASCII);
            case PP_CONTAINER:
                if (prov.container == null) {
                    throw error("CryptGetProvParam", NTE_BAD_KEYSET);
                }
                return terminated(prov.container.name);
            case PP_IMPTYPE:
                return dword(2); // CRYPT_IMPL_SOFTWARE
            case PP_ENUMALGS_EX:
            case PP_ENUMCONTAINERS:
                return next(prov, param, flags);
            default:
                throw error("CryptGetProvParam", NTE_BAD_TYPE);
        }
    }

    public static synchronized int nativeCryptGetProvParam(long hProv, int param, byte[] data, int flags) throws CapiException {
        byte[] value = nativeCryptGetProvParam(hProv, param, flags);
        if (value.length > data.length) {
            throw error("CryptGetProvParam", 234); // ERROR_MORE_DATA
        }
        System.arraycopy(value, 0, data, 0, value.length);
        return value.length;
    }

    public static synchronized int nativeCryptGetProvParamSize(long hProv, int param, int flags) throws CapiException {
        Prov prov = get(hProv, Prov.class, "CryptGetProvParam");
        if (param == PP_ENUMALGS_EX) {
            return 88;
        }
        if (param != PP_ENUMCONTAINERS) {
            return nativeCryptGetProvParam(hProv, param, flags).length;
        }
        if (containers.isEmpty()) {
            throw error("CryptGetProvParam", ERROR_NO_MORE_ITEMS);
        }
        int max = 0;
        for (Container c : containers.values()) {
            max = Math.max(max, c.name.getBytes(StandardCharsets.US_ASCII).length + 1);
        }
        return max;
    }

    public static synchronized void nativeCryptSetProvParam(long hProv, int param, byte[] data, int flags) throws CapiException {
        get(hProv, Prov.class, "CryptSetProvParam");
        // Every parameter is refused in this stub. CryptSetProvParam accepts several, such as
        // PP_KEYSET_SEC_DESCR.
        throw error("CryptSetProvParam", NTE_BAD_TYPE);
    }

    public static synchronized void nativeCryptGenRandom(long hProv, byte[] data, int offset, int length) throws CapiException {
        get(hProv, Prov.class, "CryptGenRandom");
        byte[] r = new byte[length];
        random.nextBytes(r);
        System.arraycopy(r, 0, data, offset, length);
    }

    // ------------------------------------------------------------------------------ keys

    /**
     * Generates a key: an RSA key pair of the container (the algorithm is AT_KEYEXCHANGE,
     * AT_SIGNATURE, CALG_RSA_KEYX or CALG_RSA_SIGN; the length in bits is the high word of the
     * flags) or a session key of a symmetric algorithm.
     */
    public static synchronized long nativeCryptGenKey(long hProv, int algId, int flags) throws CapiException {
        Prov prov = get(hProv, Prov.class, "CryptGenKey");
        int bits = flags >>> 16;
        boolean exportable = (flags & CRYPT_EXPORTABLE) != 0;
        if (algId == AT_KEYEXCHANGE || algId == CALG_RSA_KEYX || algId == AT_SIGNATURE || algId == CALG_RSA_SIGN) {
            int spec = algId == AT_KEYEXCHANGE || algId == CALG_RSA_KEYX ? AT_KEYEXCHANGE : AT_SIGNATURE;
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Without a length this stub makes 2048-bit keys. CryptGenKey uses the CSP's
                // default, the second column of CSPS (512 for the Base provider, 1024 for the
                // others).
                g.initialize(bits == 0 ? 2048 : bits, random);
                RsaKey key = new RsaKey(spec, g.generateKeyPair(), exportable);
                if (prov.container != null) {
                    prov.container.put(key);
                }
                return handle(new KeyRef(prov, key));
            } catch (java.security.GeneralSecurityException e) {
                throw error("CryptGenKey", NTE_BAD_LEN);
            }
        }
        int length = symmetricLength(algId);
        if (length == 0 || !prov.csp.supports(algId)) {
            throw error("CryptGenKey", NTE_BAD_ALGID);
        }
        byte[] secret = new byte[length];
        random.nextBytes(secret);
        return handle(new KeyRef(prov, new SessionKey(algId, secret)));
    }

    public static synchronized long nativeCryptGetUserKey(long hProv, int keySpec) throws CapiException {
        Prov prov = get(hProv, Prov.class, "CryptGetUserKey");
        if (prov.container == null) {
            throw error("CryptGetUserKey", NTE_BAD_KEYSET);
        }
        RsaKey key = prov.container.get(keySpec);
        if (key == null) {
            throw error("CryptGetUserKey", NTE_NO_KEY);
        }
        return handle(new KeyRef(prov, key));
    }

    public static synchronized void nativeCryptDestroyKey(long hKey) throws CapiException {
        if (!(handles.remove(hKey) instanceof KeyRef)) {
            throw error("CryptDestroyKey", ERROR_INVALID_PARAMETER);
        }
    }

    public static synchronized byte[] nativeCryptGetKeyParam(long hKey, int param) throws CapiException {
        Object key = get(hKey, KeyRef.class, "CryptGetKeyParam").key;
        switch (param) {
            case KP_ALGID:
                return dword(key instanceof RsaKey ? ((RsaKey) key).algId() : ((SessionKey) key).algId);
            case KP_KEYLEN:
            case KP_BLOCKLEN:
                if (key instanceof RsaKey) {
                    return dword(((RSAPublicKey) ((RsaKey) key).pair.getPublic()).getModulus().bitLength());
                }
                return dword(param == KP_KEYLEN ? ((SessionKey) key).secret.length * 8 : ((SessionKey) key).blockSize() * 8);
            case KP_IV:
                if (key instanceof SessionKey) {
                    return ((SessionKey) key).iv();
                }
                break;
            case KP_MODE:
                if (key instanceof SessionKey) {
                    return dword(((SessionKey) key).mode);
                }
                break;
            case KP_PADDING:
                if (key instanceof SessionKey) {
                    return dword(((SessionKey) key).padding);
                }
                break;
            default:
                break;
        }
        throw error("CryptGetKeyParam", NTE_BAD_TYPE);
    }

    public static synchronized void nativeCryptSetKeyParam(long hKey, int param, byte[] data, int flags) throws CapiException {
        Object key = get(hKey, KeyRef.class, "CryptSetKeyParam").key;
        if (!(key instanceof SessionKey)) {
            throw error("CryptSetKeyParam", NTE_BAD_TYPE);
        }
        SessionKey s = (SessionKey) key;
        switch (param) {
            case KP_IV:
                s.iv = data.clone();
                return;
            case KP_MODE:
                s.mode = readInt(data, 0);
                return;
            case KP_PADDING:
                s.padding = readInt(data, 0);
                return;
            default:
                throw error("CryptSetKeyParam", NTE_BAD_TYPE);
        }
    }

    /**
     * Imports a key blob: a PRIVATEKEYBLOB into the container (in the clear, or encrypted after its
     * 8-byte header with the session key hImportKey), or a SIMPLEBLOB (a session key encrypted with
     * the RSA key exchange key hImportKey).
     */
    public static synchronized long nativeCryptImportKey(long hProv, byte[] blob, long hImportKey, int flags) throws CapiException {
        Prov prov = get(hProv, Prov.class, "CryptImportKey");
        if (blob == null || blob.length < 8) {
            throw error("CryptImportKey", NTE_BAD_DATA);
        }
        Object importKey = hImportKey == 0 ? null : get(hImportKey, KeyRef.class, "CryptImportKey").key;
        int algId = readInt(blob, 4);
        if (blob[0] == PRIVATEKEYBLOB) {
            byte[] plain = blob;
            if (importKey != null) {
                if (!(importKey instanceof SessionKey)) {
                    throw error("CryptImportKey", NTE_BAD_KEY);
                }
                byte[] body = ((SessionKey) importKey).crypt(false, blob, 8, blob.length - 8);
                plain = new byte[8 + body.length];
                System.arraycopy(blob, 0, plain, 0, 8);
                System.arraycopy(body, 0, plain, 8, body.length);
            }
            if (algId != CALG_RSA_KEYX && algId != CALG_RSA_SIGN) {
                throw error("CryptImportKey", NTE_BAD_ALGID);
            }
            RsaKey key = new RsaKey(algId == CALG_RSA_KEYX ? AT_KEYEXCHANGE : AT_SIGNATURE, privateKeyBlob(plain), (flags & CRYPT_EXPORTABLE) != 0);
            if (prov.container != null) {
                prov.container.put(key);
            }
            return handle(new KeyRef(prov, key));
        }
        if (blob[0] == SIMPLEBLOB) {
            if (!(importKey instanceof RsaKey) || readInt(blob, 8) != CALG_RSA_KEYX) {
                throw error("CryptImportKey", NTE_BAD_KEY);
            }
            int length = symmetricLength(algId);
            if (length == 0 || !prov.csp.supports(algId)) {
                throw error("CryptImportKey", NTE_BAD_ALGID);
            }
            byte[] encrypted = reverse(Arrays.copyOfRange(blob, 12, blob.length));
            byte[] secret = rsa(Cipher.DECRYPT_MODE, (RsaKey) importKey, false, encrypted);
            if (secret.length != length) {
                throw error("CryptImportKey", NTE_BAD_DATA);
            }
            return handle(new KeyRef(prov, new SessionKey(algId, secret)));
        }
        // A PUBLICKEYBLOB is refused here, though CryptImportKey imports one.
        throw error("CryptImportKey", NTE_BAD_TYPE);
    }

    public static synchronized byte[] nativeCryptExportKey(long hKey, long hExpKey, int blobType, int flags) throws CapiException {
        Object key = get(hKey, KeyRef.class, "CryptExportKey").key;
        // Only RSA keys export here. CryptExportKey also exports a session key as a SIMPLEBLOB
        // under hExpKey.
        if (!(key instanceof RsaKey)) {
            throw error("CryptExportKey", NTE_BAD_KEY);
        }
        RsaKey rsa = (RsaKey) key;
        RSAPublicKey pub = (RSAPublicKey) rsa.pair.getPublic();
        int bits = pub.getModulus().bitLength();
        if (blobType == PUBLICKEYBLOB) {
            byte[] b = new byte[20 + bits / 8];
            header(b, PUBLICKEYBLOB, rsa.algId(), 0x31415352, bits, pub.getPublicExponent().intValue()); // RSA1
            littleEndian(b, 20, bits / 8, pub.getModulus());
            return b;
        }
        if (blobType == PRIVATEKEYBLOB) {
            // hExpKey is ignored, so the blob always leaves in the clear. CryptExportKey encrypts
            // it with the session key hExpKey when one is given.
            if (!rsa.exportable) {
                throw error("CryptExportKey", NTE_BAD_KEY_STATE);
            }
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) rsa.pair.getPrivate();
            byte[] b = new byte[20 + bits / 8 * 2 + bits / 16 * 5];
            header(b, PRIVATEKEYBLOB, rsa.algId(), 0x32415352, bits, pub.getPublicExponent().intValue()); // RSA2
            BigInteger[] parts = { k.getModulus(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient(), k.getPrivateExponent() };
            int offset = 20;
            for (int i = 0; i < parts.length; i++) {
                int size = i == 0 || i == 6 ? bits / 8 : bits / 16;
                littleEndian(b, offset, size, parts[i]);
                offset += size;
            }
            return b;
        }
        throw error("CryptExportKey", NTE_BAD_TYPE);
    }

    public static synchronized byte[] nativeCryptEncrypt(long hKey, long hHash, boolean isFinal, int flags, byte[] data, int offset, int length) throws CapiException {
        Object key = get(hKey, KeyRef.class, "CryptEncrypt").key;
        // hHash and isFinal are ignored, so each call pads (PKCS5) and starts again from the IV.
        // CryptEncrypt also hashes the plaintext into hHash, and with isFinal false it adds no
        // padding and keeps the chaining state for the next call.
        if (key instanceof RsaKey) {
            return rsa(Cipher.ENCRYPT_MODE, (RsaKey) key, (flags & CRYPT_OAEP) != 0, Arrays.copyOfRange(data, offset, offset + length));
        }
        return ((SessionKey) key).crypt(true, data, offset, length);
    }

    public static synchronized byte[] nativeCryptDecrypt(long hKey, long hHash, boolean isFinal, int flags, byte[] data, int offset, int length) throws CapiException {
        Object key = get(hKey, KeyRef.class, "CryptDecrypt").key;
        // As in nativeCryptEncrypt, hHash and isFinal are ignored. CryptDecrypt hashes the
        // plaintext into hHash and removes padding only on the final call.
        if (key instanceof RsaKey) {
            return rsa(Cipher.DECRYPT_MODE, (RsaKey) key, (flags & CRYPT_OAEP) != 0, Arrays.copyOfRange(data, offset, offset + length));
        }
        return ((SessionKey) key).crypt(false, data, offset, length);
    }

    // ------------------------------------------------------------------------------ hashes

    public static synchronized long nativeCryptCreateHash(long hProv, int algId, long hKey) throws CapiException {
        Prov prov = get(hProv, Prov.class, "CryptCreateHash");
        if (!prov.csp.supports(algId) || (algId & 0xE000) != 0x8000) {
            throw error("CryptCreateHash", NTE_BAD_ALGID);
        }
        return handle(new Hash(prov, algId));
    }

    public static synchronized void nativeCryptDestroyHash(long hHash) throws CapiException {
        if (!(handles.remove(hHash) instanceof Hash)) {
            throw error("CryptDestroyHash", ERROR_INVALID_PARAMETER);
        }
    }

    public static synchronized void nativeCryptHashData(long hHash, byte[] data, int offset, int length, int flags) throws CapiException {
        Hash hash = get(hHash, Hash.class, "CryptHashData");
        if (hash.value != null) {
            throw error("CryptHashData", NTE_BAD_HASH_STATE);
        }
        for (MessageDigest md : hash.digests) {
            md.update(data, offset, length);
        }
    }

    public static synchronized byte[] nativeCryptGetHashParam(long hHash, int param, int flags) throws CapiException {
        Hash hash = get(hHash, Hash.class, "CryptGetHashParam");
        switch (param) {
            case HP_ALGID:
                return dword(hash.algId);
            case HP_HASHSIZE:
                return dword(hash.size());
            case HP_HASHVAL:
                return hash.value().clone();
            default:
                throw error("CryptGetHashParam", NTE_BAD_TYPE);
        }
    }

    public static synchronized void nativeCryptSetHashParam(long hHash, int param, byte[] data) throws CapiException {
        Hash hash = get(hHash, Hash.class, "CryptSetHashParam");
        if (param != HP_HASHVAL) {
            throw error("CryptSetHashParam", NTE_BAD_TYPE);
        }
        if (data == null || data.length != hash.size()) {
            throw error("CryptSetHashParam", NTE_BAD_HASH_STATE);
        }
        hash.value = data.clone();
    }

    /**
     * Signs the hash with the container's key of the key spec (PKCS #1 v1.5: the DigestInfo of the
     * hash, or the hash value alone for CALG_SSL3_SHAMD5 and CRYPT_NOHASHOID).
     */
    public static synchronized byte[] nativeCryptSignHash(long hHash, int keySpec, int flags) throws CapiException {
        Hash hash = get(hHash, Hash.class, "CryptSignHash");
        if (hash.prov.container == null) {
            throw error("CryptSignHash", NTE_BAD_KEYSET);
        }
        RsaKey key = hash.prov.container.get(keySpec);
        if (key == null) {
            throw error("CryptSignHash", NTE_NO_KEY);
        }
        byte[] value = hash.value();
        byte[] data = value;
        if (hash.algId != CALG_SSL3_SHAMD5 && (flags & CRYPT_NOHASHOID) == 0) {
            byte[] prefix = digestInfoPrefix(hash.algId);
            data = new byte[prefix.length + value.length];
            System.arraycopy(prefix, 0, data, 0, prefix.length);
            System.arraycopy(value, 0, data, prefix.length, value.length);
        }
        try {
            // PKCS #1 v1.5 block type 1: the RSA cipher with the private key
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            c.init(Cipher.ENCRYPT_MODE, key.pair.getPrivate());
            return c.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw error("CryptSignHash", NTE_BAD_DATA);
        }
    }

    // ------------------------------------------------------------------------------ certificate stores

    public static synchronized long nativeCertOpenStore(int type, int encodingType, long hProv, int flags, byte[] para) throws CapiException {
        // Only memory stores open through this call. CertOpenStore also opens system, file and
        // other store providers.
        if (type != CERT_STORE_PROV_MEMORY) {
            throw error("CertOpenStore", ERROR_CALL_NOT_IMPLEMENTED);
        }
        return handle(new Store(new ArrayList<Cert>()));
    }

    public static synchronized long nativeCertOpenStoreStringParameter(int type, int encodingType, long hProv, int flags, String para) throws CapiException {
        if (type == CERT_STORE_PROV_MEMORY) {
            return handle(new Store(new ArrayList<Cert>()));
        }
        if (type != CERT_STORE_PROV_SYSTEM || para == null) {
            throw error("CertOpenStore", ERROR_CALL_NOT_IMPLEMENTED);
        }
        return nativeCertOpenSystemStore(hProv, para);
    }

    public static synchronized long nativeCertOpenSystemStore(long hProv, String name) throws CapiException {
        return handle(new Store(systemStore(name)));
    }

    public static synchronized int nativeCertCloseStore(long hStore, int flags) throws CapiException {
        if (!(handles.remove(hStore) instanceof Store)) {
            throw error("CertCloseStore", ERROR_INVALID_PARAMETER);
        }
        return 1;
    }

    public static synchronized long nativeCertCreateCertificateContext(int encodingType, byte[] encoded) throws CapiException {
        decode(encoded, "CertCreateCertificateContext");
        return handle(new Ctx(new Cert(encoded.clone()), null));
    }

    /**
     * The context of the certificate after the previous one (which is freed), or 0 at the end.
     */
    public static synchronized long nativeCertEnumCertificatesInStore(long hStore, long hPrev) throws CapiException {
        Store store = get(hStore, Store.class, "CertEnumCertificatesInStore");
        int index = after(store, hPrev);
        return index < store.certs.size() ? handle(new Ctx(store.certs.get(index), store.certs)) : 0;
    }

    public static synchronized byte[] nativeGetCertBytes(long hCtx) throws CapiException {
        return get(hCtx, Ctx.class, "GetCertBytes").cert.encoded.clone();
    }

    public static synchronized long nativeCertDuplicateCertificateContext(long hCtx) throws CapiException {
        Ctx ctx = get(hCtx, Ctx.class, "CertDuplicateCertificateContext");
        return handle(new Ctx(ctx.cert, ctx.store));
    }

    public static synchronized void nativeCertFreeCertificateContext(long hCtx) throws CapiException {
        handles.remove(hCtx);
    }

    public static synchronized int nativeCertEnumCertificateContextProperties(long hCtx, int propId) throws CapiException {
        Ctx ctx = get(hCtx, Ctx.class, "CertEnumCertificateContextProperties");
        for (Integer id : new TreeMap<Integer, Object>(ctx.cert.properties).keySet()) {
            if (id > propId) {
                return id;
            }
        }
        return 0;
    }

    public static synchronized Object nativeCertGetCertificateContextProperty(long hCtx, int propId) throws CapiException {
        Ctx ctx = get(hCtx, Ctx.class, "CertGetCertificateContextProperty");
        if (propId == CERT_SHA1_HASH_PROP_ID) {
            return sha1(ctx.cert.encoded);
        }
        Object value = ctx.cert.properties.get(propId);
        if (value == null) {
            throw error("CertGetCertificateContextProperty", CRYPT_E_NOT_FOUND);
        }
        if (propId == CERT_KEY_PROV_INFO_PROP_ID) {
            Object[] v = (Object[]) value;
            return new CryptKeyProvInfo((String) v[0], (String) v[1], providerType((Integer) v[2]), (Integer) v[3],
                    ((Integer) v[4]) == AT_KEYEXCHANGE ? KeySpec.AT_KEYEXCHANGE : KeySpec.AT_SIGNATURE);
        }
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    public static synchronized void nativeCertSetCertificateContextProperty(long hCtx, int propId, Object value) throws CapiException {
        Ctx ctx = get(hCtx, Ctx.class, "CertSetCertificateContextProperty");
        if (value == null) {
            ctx.cert.properties.remove(propId);
        } else if (propId == CERT_KEY_PROV_INFO_PROP_ID) {
            if (!(value instanceof CryptKeyProvInfo)) {
                throw error("CertSetCertificateContextProperty", ERROR_INVALID_PARAMETER);
            }
            CryptKeyProvInfo info = (CryptKeyProvInfo) value;
            ctx.cert.properties.put(propId, new Object[] { info.getContainerName(), info.getProviderName(), info.getProviderTypeInt(),
                info.getFlags(), info.getKeySpecInt() });
        } else {
            ctx.cert.properties.put(propId, value instanceof byte[] ? ((byte[]) value).clone() : value);
        }
    }

    public static synchronized void nativeCertAddCertificateContextToStore(long hStore, long hCtx, int disposition) throws CapiException {
        Store store = get(hStore, Store.class, "CertAddCertificateContextToStore");
        Ctx ctx = get(hCtx, Ctx.class, "CertAddCertificateContextToStore");
        Cert added = new Cert(ctx.cert.encoded.clone());
        added.properties.putAll(ctx.cert.properties);
        int existing = -1;
        for (int i = 0; i < store.certs.size(); i++) {
            if (Arrays.equals(store.certs.get(i).encoded, added.encoded)) {
                existing = i;
            }
        }
        if (existing < 0 || disposition == 4) { // CERT_STORE_ADD_ALWAYS
            store.certs.add(added);
        } else if (disposition == 1) { // CERT_STORE_ADD_NEW
            throw error("CertAddCertificateContextToStore", CRYPT_E_EXISTS);
        } else if (disposition != 2) { // all but CERT_STORE_ADD_USE_EXISTING replace it
            if (disposition == 5 || disposition == 7) { // ..._INHERIT_PROPERTIES
                Map<Integer, Object> inherited = new HashMap<Integer, Object>(store.certs.get(existing).properties);
                inherited.putAll(added.properties);
                added.properties.putAll(inherited);
            }
            store.certs.set(existing, added);
        }
    }

    public static synchronized void nativeCertDeleteCertificateFromStore(long hCtx) throws CapiException {
        Ctx ctx = get(hCtx, Ctx.class, "CertDeleteCertificateFromStore");
        handles.remove(hCtx);
        if (ctx.store == null || !ctx.store.remove(ctx.cert)) {
            throw error("CertDeleteCertificateFromStore", ERROR_INVALID_PARAMETER);
        }
    }

    /**
     * The next certificate (after the previous context, which is freed) that has the SHA-1 hash
     * (CERT_FIND_SHA1_HASH) or the property (CERT_FIND_PROPERTY, its id as a little-endian DWORD).
     */
    public static synchronized long nativeCertFindCertificateInStore(long hStore, int encodingType, int findFlags, int findType, Object para, long hPrev) throws CapiException {
        Store store = get(hStore, Store.class, "CertFindCertificateInStore");
        // Only these two find types are served, and encodingType and findFlags are ignored.
        // CertFindCertificateInStore supports many more, such as CERT_FIND_SUBJECT_STR.
        if (findType != CERT_FIND_SHA1_HASH && findType != CERT_FIND_PROPERTY || !(para instanceof byte[])) {
            throw error("CertFindCertificateInStore", ERROR_INVALID_PARAMETER);
        }
        byte[] value = (byte[]) para;
        for (int i = after(store, hPrev); i < store.certs.size(); i++) {
            Cert cert = store.certs.get(i);
            boolean match = findType == CERT_FIND_SHA1_HASH ? Arrays.equals(sha1(cert.encoded), value)
                : cert.properties.containsKey(readInt(value, 0));
            if (match) {
                return handle(new Ctx(cert, store.certs));
            }
        }
        throw error("CertFindCertificateInStore", CRYPT_E_NOT_FOUND);
    }

    /**
     * Builds the chain of the certificate from the issuers in the additional store and the system
     * stores "MY", "CA" and "ROOT", up to a self-signed certificate or as far as issuers are found.
     */
    public static synchronized long nativeCertGetCertificateChain(long hChainEngine, long hCtx, long time, long hAdditionalStore, int flags) throws CapiException {
        Ctx ctx = get(hCtx, Ctx.class, "CertGetCertificateChain");
        List<Cert> pool = new ArrayList<Cert>();
        if (hAdditionalStore != 0) {
            pool.addAll(get(hAdditionalStore, Store.class, "CertGetCertificateChain").certs);
        }
        for (String name : new String[] { "MY", "CA", "ROOT" }) {
            pool.addAll(systemStore(name));
        }
        List<Cert> chain = new ArrayList<Cert>();
        Cert current = ctx.cert;
        // Time, flags and the chain engine are ignored here, so no validity, revocation or trust
        // check is made and no trust status is kept. CertGetCertificateChain reports all of these.
        // The chain also stops after ten certificates, a limit of this stub only.
        while (current != null && chain.size() < 10) {
            chain.add(current);
            X509Certificate c = decode(current.encoded, "CertGetCertificateChain");
            if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && signedBy(c, c)) {
                break;
            }
            Cert issuer = null;
            for (Cert candidate : pool) {
                X509Certificate i = decode(candidate.encoded, "CertGetCertificateChain");
                if (i.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && signedBy(c, i)) {
                    issuer = candidate;
                    break;
                }
            }
            current = issuer;
        }
        return handle(new Chain(chain));
    }

    /**
     * Contexts of the certificates of a chain, the end certificate first; the wrapper hands them
     * to the chain object (CertChainContext.addCertToChain) and they are freed with the chain.
     */
    public static synchronized long[] chainCertificates(long hChain) throws CapiException {
        Chain chain = get(hChain, Chain.class, "CertGetCertificateChain");
        long[] result = new long[chain.certs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = handle(new Ctx(chain.certs.get(i), null));
            chain.contexts.add(result[i]);
        }
        return result;
    }

    public static synchronized void nativeCertFreeCertificateChain(long hChain) {
        Object chain = handles.remove(hChain);
        if (chain instanceof Chain) {
            for (Long h : ((Chain) chain).contexts) {
                handles.remove(h);
            }
        }
    }

    // ------------------------------------------------------------------------------ helpers

    private static CapiException error(String function, int code) {
        return new CapiException(function + " failed", code, message(code));
    }

    private static String message(int code) {
        switch (code) {
            case ERROR_NO_MORE_ITEMS:
                return "No more data is available.";
            case CRYPT_E_NOT_FOUND:
                return "Cannot find object or property.";
            case NTE_BAD_KEYSET:
                return "Keyset does not exist";
            case NTE_EXISTS:
                return "Object already exists.";
            case NTE_NO_KEY:
                return "Key does not exist.";
            case ERROR_INVALID_PARAMETER:
                return "The parameter is incorrect.";
            default:
                return "CryptoAPI error";
        }
    }

    private static long handle(Object o) {
        long h = nextHandle++;
        handles.put(h, o);
        return h;
    }

    private static <T> T get(long h, Class<T> type, String function) throws CapiException {
        Object o = handles.get(h);
        if (!type.isInstance(o)) {
            throw error(function, ERROR_INVALID_PARAMETER);
        }
        return type.cast(o);
    }

    private static Csp csp(String name) {
        for (Csp csp : CSPS) {
            if (csp.name.equals(name)) {
                return csp;
            }
        }
        return null;
    }

    private static List<Cert> systemStore(String name) {
        String key = name.toUpperCase();
        List<Cert> certs = systemStores.get(key);
        // Each system store starts empty and lasts only for this process, while Windows' ROOT and
        // CA stores come filled and are kept in the registry. Store location flags are ignored, so
        // one set of names serves every location.
        if (certs == null) {
            certs = new ArrayList<Cert>();
            systemStores.put(key, certs);
        }
        return certs;
    }

    /** The index after the certificate of the previous context, which is freed; 0 without one. */
    private static int after(Store store, long hPrev) {
        if (hPrev == 0) {
            return 0;
        }
        Object prev = handles.remove(hPrev);
        if (!(prev instanceof Ctx)) {
            return 0;
        }
        for (int i = 0; i < store.certs.size(); i++) {
            if (store.certs.get(i) == ((Ctx) prev).cert) {
                return i + 1;
            }
        }
        return store.certs.size();
    }

    /** The next algorithm or container name of the provider's enumeration. */
    private static byte[] next(Prov prov, int param, int flags) throws CapiException {
        if ((flags & CRYPT_FIRST) != 0) {
            prov.enumIndex = 0;
        }
        int i = prov.enumIndex++;
        if (param == PP_ENUMCONTAINERS) {
            List<Container> all = new ArrayList<Container>(containers.values());
            if (i >= all.size()) {
                throw error("CryptGetProvParam", ERROR_NO_MORE_ITEMS);
            }
            // No terminating zero here either, while CryptGetProvParam returns each container name
            // zero-terminated.
            return all.get(i).name.getBytes(StandardCharsets.US_ASCII);
        }
        if (i >= prov.csp.algorithms.length) {
            throw error("CryptGetProvParam", ERROR_NO_MORE_ITEMS);
        }
        Object[] a = prov.csp.algorithms[i];
        byte[] record = new byte[88]; // PROV_ENUMALGS_EX
        // dwProtocols (offset 16) stays 0, and the long name repeats the short one. The Microsoft
        // CSPs fill in protocol flags and longer names.
        for (int k = 0; k < 4; k++) {
            writeInt(record, 4 * k, (Integer) a[k]);
        }
        byte[] name = ((String) a[4]).getBytes(StandardCharsets.US_ASCII);
        writeInt(record, 20, name.length + 1);
        System.arraycopy(name, 0, record, 24, name.length);
        writeInt(record, 44, name.length + 1);
        System.arraycopy(name, 0, record, 48, name.length);
        return record;
    }

    private static ProviderType providerType(int type) {
        for (Field f : ProviderType.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == ProviderType.class) {
                try {
                    ProviderType t = (ProviderType) f.get(null);
                    if (t.getValue() == type) {
                        return t;
                    }
                } catch (IllegalAccessException e) {
                    // public constants
                }
            }
        }
        return ProviderType.PROV_RSA_FULL;
    }

    /** Reads a PRIVATEKEYBLOB (RSA2): modulus, p, q, dp, dq, qInv and d, little-endian. */
    private static KeyPair privateKeyBlob(byte[] b) throws CapiException {
        if (b.length < 20 || readInt(b, 8) != 0x32415352) {
            throw error("CryptImportKey", NTE_BAD_DATA);
        }
        int bits = readInt(b, 12);
        if (b.length < 20 + bits / 8 * 2 + bits / 16 * 5) {
            throw error("CryptImportKey", NTE_BAD_DATA);
        }
        BigInteger e = BigInteger.valueOf(readInt(b, 16) & 0xFFFFFFFFL);
        BigInteger[] parts = new BigInteger[7];
        int offset = 20;
        for (int i = 0; i < parts.length; i++) {
            int size = i == 0 || i == 6 ? bits / 8 : bits / 16;
            parts[i] = new BigInteger(1, reverse(Arrays.copyOfRange(b, offset, offset + size)));
            offset += size;
        }
        try {
            KeyFactory f = KeyFactory.getInstance("RSA", "SunRsaSign");
            PrivateKey k = f.generatePrivate(new RSAPrivateCrtKeySpec(parts[0], e, parts[6], parts[1], parts[2], parts[3], parts[4], parts[5]));
            PublicKey p = f.generatePublic(new java.security.spec.RSAPublicKeySpec(parts[0], e));
            return new KeyPair(p, k);
        } catch (java.security.GeneralSecurityException x) {
            throw error("CryptImportKey", NTE_BAD_DATA);
        }
    }

    private static byte[] rsa(int mode, RsaKey key, boolean oaep, byte[] data) throws CapiException {
        try {
            Cipher c = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding", "SunJCE");
            c.init(mode, mode == Cipher.ENCRYPT_MODE ? key.pair.getPublic() : key.pair.getPrivate());
            return c.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw error(mode == Cipher.ENCRYPT_MODE ? "CryptEncrypt" : "CryptDecrypt", NTE_BAD_DATA);
        }
    }

    private static byte[] digestInfoPrefix(int algId) {
        String hex;
        switch (algId) {
            case CALG_MD5: hex = "3020300c06082a864886f70d020505000410"; break;
            case CALG_SHA1: hex = "3021300906052b0e03021a05000414"; break;
            case CALG_SHA_256: hex = "3031300d060960864801650304020105000420"; break;
            case CALG_SHA_384: hex = "3041300d060960864801650304020205000430"; break;
            default: hex = "3051300d060960864801650304020305000440"; break;
        }
        return hex(hex);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static int symmetricLength(int algId) {
        switch (algId) {
            case CALG_3DES: return 24;
            case CALG_AES_128: return 16;
            case CALG_AES_192: return 24;
            case CALG_AES_256: return 32;
            default: return 0;
        }
    }

    private static X509Certificate decode(byte[] encoded, String function) throws CapiException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw error(function, CRYPT_E_ASN1_BADTAG);
        }
    }

    private static boolean signedBy(X509Certificate c, X509Certificate issuer) {
        try {
            c.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1", "SUN").digest(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] terminated(String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        return Arrays.copyOf(b, b.length + 1);
    }

    private static byte[] dword(int v) {
        byte[] b = new byte[4];
        writeInt(b, 0, v);
        return b;
    }

    private static void writeInt(byte[] b, int offset, int v) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (v >>> (8 * i));
        }
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    private static void header(byte[] b, int type, int algId, int magic, int bits, int exponent) {
        b[0] = (byte) type;
        b[1] = 2;
        writeInt(b, 4, algId);
        writeInt(b, 8, magic);
        writeInt(b, 12, bits);
        writeInt(b, 16, exponent);
    }

    private static void littleEndian(byte[] b, int offset, int size, BigInteger v) {
        byte[] be = v.toByteArray();
        for (int i = 0; i < size && i < be.length; i++) {
            b[offset + i] = be[be.length - 1 - i];
        }
    }

    private static byte[] reverse(byte[] b) {
        for (int i = 0, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
        return b;
    }

    // ------------------------------------------------------------------------------ the objects

    private static final class Csp {
        final String name;
        final int type;
        final Object[][] algorithms;

        Csp(String name, int type, Object[][] algorithms) {
            this.name = name;
            this.type = type;
            this.algorithms = algorithms;
        }

        boolean supports(int algId) {
            for (Object[] a : algorithms) {
                if ((Integer) a[0] == algId) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class Container {
        final String name;
        RsaKey exchange;
        RsaKey signature;

        Container(String name) {
            this.name = name;
        }

        void put(RsaKey key) {
            if (key.spec == AT_KEYEXCHANGE) {
                exchange = key;
            } else {
                signature = key;
            }
        }

        RsaKey get(int spec) {
            return spec == AT_KEYEXCHANGE ? exchange : spec == AT_SIGNATURE ? signature : null;
        }
    }

    private static final class Prov {
        final Csp csp;
        final Container container;
        int enumIndex;

        Prov(Csp csp, Container container) {
            this.csp = csp;
            this.container = container;
        }
    }

    private static final class RsaKey {
        final int spec;
        final KeyPair pair;
        final boolean exportable;

        RsaKey(int spec, KeyPair pair, boolean exportable) {
            this.spec = spec;
            this.pair = pair;
            this.exportable = exportable;
        }

        int algId() {
            return spec == AT_KEYEXCHANGE ? CALG_RSA_KEYX : CALG_RSA_SIGN;
        }
    }

    private static final class SessionKey {
        final int algId;
        final byte[] secret;
        byte[] iv;
        int mode = 1; // CRYPT_MODE_CBC
        int padding = 1; // PKCS5_PADDING

        SessionKey(int algId, byte[] secret) {
            this.algId = algId;
            this.secret = secret;
        }

        int blockSize() {
            return algId == CALG_3DES ? 8 : 16;
        }

        byte[] iv() {
            return iv == null ? new byte[blockSize()] : iv.clone();
        }

        byte[] crypt(boolean encrypt, byte[] data, int offset, int length) throws CapiException {
            String algorithm = algId == CALG_3DES ? "DESede" : "AES";
            try {
                // Any mode but ECB (2) runs as CBC, and any padding but PKCS5 (1) runs as none.
                // The Microsoft CSPs also offer CFB mode.
                Cipher c = Cipher.getInstance(algorithm + (mode == 2 ? "/ECB/" : "/CBC/") + (padding == 1 ? "PKCS5Padding" : "NoPadding"), "SunJCE");
                SecretKeySpec k = new SecretKeySpec(secret, algorithm);
                if (mode == 2) {
                    c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k);
                } else {
                    c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv()));
                }
                return c.doFinal(data, offset, length);
            } catch (java.security.GeneralSecurityException e) {
                throw error(encrypt ? "CryptEncrypt" : "CryptDecrypt", NTE_BAD_DATA);
            }
        }
    }

    private static final class KeyRef {
        final Prov prov;
        final Object key;

        KeyRef(Prov prov, Object key) {
            this.prov = prov;
            this.key = key;
        }
    }

    private static final class Hash {
        final Prov prov;
        final int algId;
        final List<MessageDigest> digests = new ArrayList<MessageDigest>();
        byte[] value;

        Hash(Prov prov, int algId) throws CapiException {
            this.prov = prov;
            this.algId = algId;
            try {
                switch (algId) {
                    case CALG_MD5: digests.add(MessageDigest.getInstance("MD5", "SUN")); break;
                    case CALG_SHA1: digests.add(MessageDigest.getInstance("SHA-1", "SUN")); break;
                    case CALG_SHA_256: digests.add(MessageDigest.getInstance("SHA-256", "SUN")); break;
                    case CALG_SHA_384: digests.add(MessageDigest.getInstance("SHA-384", "SUN")); break;
                    case CALG_SHA_512: digests.add(MessageDigest.getInstance("SHA-512", "SUN")); break;
                    case CALG_SSL3_SHAMD5:
                        digests.add(MessageDigest.getInstance("SHA-1", "SUN"));
                        digests.add(MessageDigest.getInstance("MD5", "SUN"));
                        break;
                    default:
                        throw error("CryptCreateHash", NTE_BAD_ALGID);
                }
            } catch (java.security.GeneralSecurityException e) {
                throw error("CryptCreateHash", NTE_BAD_ALGID);
            }
        }

        int size() {
            int n = 0;
            for (MessageDigest md : digests) {
                n += md.getDigestLength();
            }
            return n;
        }

        /** The hash value; the hash is finished by the first call. The SSL3 hash is MD5 || SHA-1. */
        byte[] value() {
            if (value == null) {
                byte[] v = new byte[size()];
                int offset = 0;
                for (int i = digests.size() - 1; i >= 0; i--) {
                    byte[] d = digests.get(i).digest();
                    System.arraycopy(d, 0, v, offset, d.length);
                    offset += d.length;
                }
                value = v;
            }
            return value;
        }
    }

    private static final class Cert {
        final byte[] encoded;
        final Map<Integer, Object> properties = new HashMap<Integer, Object>();

        Cert(byte[] encoded) {
            this.encoded = encoded;
        }
    }

    private static final class Ctx {
        final Cert cert;
        /** The certificates of the store the context is in, or null for a context of its own. */
        final List<Cert> store;

        Ctx(Cert cert, List<Cert> store) {
            this.cert = cert;
            this.store = store;
        }
    }

    private static final class Store {
        final List<Cert> certs;

        Store(List<Cert> certs) {
            this.certs = certs;
        }
    }

    private static final class Chain {
        final List<Cert> certs;
        final List<Long> contexts = new ArrayList<Long>();

        Chain(List<Cert> certs) {
            this.certs = certs;
        }
    }
}
