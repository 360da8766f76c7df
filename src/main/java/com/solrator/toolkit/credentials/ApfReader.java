package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.CRC;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.MacGenerator;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes the toolkit's profile format (the EPF, and the auxiliary profile a token
 * writer keeps beside a token): an INI file whose 'Password Token' section says how the other
 * entries are protected.
 * <p>
 * 'Password Token' holds the salt, the password token, the protection (the key size in bits of
 * the protection algorithm), the profile version, the protection algorithm (entry 'MAC
 * Algorithm', one of {@link EntrustProfileProtectionAlgorithms}), the hash count, a CRC over
 * these, and the MACs of the sections that carry one ('Options', 'User X.500 Name', 'Keys',
 * 'Intermediate CA Certificates').
 * <p>
 * Three keys are derived from the password and the salt, each by stretching the password bytes
 * followed by the salt and a label with the hash-count iterations (SHA-1 through
 * {@link ExtendedHasher} for the SHA-1 algorithms, the same construction with SHA-256 for the AES
 * ones): the cipher key (no label), the MAC key (label "MAC") and the password-token key (label
 * "TOKEN"). The password token is the MAC, in hex, of eight zero bytes under the password-token
 * key, so a password is checked without decrypting anything.
 * <p>
 * A protected entry (keys, certificates, binary data) is stored as Base64 (one line) of a fresh IV followed by
 * the encryption, under the cipher key, of the section name, the entry name, the value and the
 * value's MAC; reading checks the MAC and the names, so an entry can neither be altered nor moved.
 * The MACs are the CBC-MAC of {@link MacGenerator} (eight bytes) for the SHA-1 algorithms and
 * HMAC-SHA256 for the AES ones. A section MAC covers the section's "name=value" lines in order.
 */
class ApfReader extends IniFile {

    private String algorithm;

    private int protection;

    private int hashCount;

    private byte[] cipherKey;

    private byte[] macKey;

    private byte[] tokenKey;

    private SecureRandom random;

    ApfReader() {
        super();
    }

    /**
     * Reads the whole profile from the stream.
     */
    ApfReader(InputStream in) {
        super(in);
    }

    // -------------------------------------------------------------------------------- static

    /**
     * Checks a PBE hash count: 0 means the default, any other value must be at least the minimum.
     */
    static void checkHashCount(int hashCount, int minimum) {
        // A count of 0 is always accepted, whatever the minimum.
        if (hashCount != 0 && hashCount < minimum) {
            throw new IllegalArgumentException("'hashCount' must be 0 (the default) or at least " + minimum + "; found " + hashCount);
        }
    }

    /**
     * The CRC of the 'Password Token' entries, four upper-case hex digits: CRC-16/CCITT of the
     * UTF-8 bytes of the values in the order the parameters give them.
     */
    static String computeCrc(String salt, String token, int protection, int profileVersion, String macAlgorithm, int hashCount) {
        // The values are joined with no separator, and the numbers appear in decimal. For example,
        // protection 128 adds "128".
        String all = salt + token + protection + profileVersion + macAlgorithm + hashCount;
        int crc = new CRC().calculateCRC(all.getBytes(StandardCharsets.UTF_8));
        String hex = Integer.toHexString(crc).toUpperCase();
        // Pads to four digits: a CRC of 0x1A becomes "001A".
        while (hex.length() < 4) {
            hex = '0' + hex;
        }
        return hex;
    }

    // -------------------------------------------------------------------------------- protection

    /**
     * Sets up the protection that a profile's 'Password Token' names.
     *
     * @exception UserFatalException if the algorithm is unknown or the hash count is not positive
     */
    void initProtection(String macAlgorithm, int protection, int hashCount) throws UserFatalException {
        if (macAlgorithm == null) {
            throw new UserFatalException("The 'MAC Algorithm' entry is missing");
        }
        int keySize;
        try {
            keySize = EntrustProfileProtectionAlgorithms.getKeySize(macAlgorithm);
        } catch (IllegalArgumentException e) {
            throw new UserFatalException("Unsupported 'MAC Algorithm': " + macAlgorithm, e);
        }
        // A count below one is rejected, since stretching needs at least one hash.
        if (hashCount < 1) {
            throw new UserFatalException("Invalid 'HashCount': " + hashCount);
        }
        this.algorithm = macAlgorithm;
        // the protection is the key size the algorithm has, whatever the file says
        this.protection = keySize;
        this.hashCount = hashCount;
    }

    /**
     * Sets up the protection of a profile being written.
     */
    void setProtection(String macAlgorithm, int protectionAlgorithm, int hashCount) throws UserFatalException {
        initProtection(macAlgorithm, protectionAlgorithm, hashCount);
    }

    /**
     * The protection settled by {@link #initProtection}: the key size in bits of the algorithm.
     */
    int getProtectionAlgorithm() {
        return protection;
    }

    /**
     * Derives the cipher, MAC and password-token keys from the password bytes and the salt.
     */
    void deriveKeys(byte[] password, String salt) {
        if (algorithm == null) {
            throw new IllegalStateException("The protection has not been set up");
        }
        // Earlier keys are wiped first, so deriving again never leaves old key bytes behind.
        wipeKeys();
        // The protection is the key size in bits; 128 gives a 16-byte cipher key. The AES
        // algorithms always take 32-byte MAC and token keys for HMAC-SHA256.
        int keyLength = protection / 8;
        // The salt is read as ASCII. An auxiliary profile passes an empty salt, so only the secret
        // and the label are stretched.
        byte[] saltBytes = salt.getBytes(StandardCharsets.US_ASCII);
        cipherKey = stretch(password, saltBytes, "", keyLength);
        macKey = stretch(password, saltBytes, "MAC", isSha1() ? keyLength : 32);
        tokenKey = stretch(password, saltBytes, "TOKEN", isSha1() ? keyLength : 32);
    }

    /**
     * Derives the keys of a profile being written; see {@link #deriveKeys(byte[], String)}.
     */
    void setPassword(byte[] password, String salt) {
        deriveKeys(password, salt);
    }

    /**
     * Derives the keys of an auxiliary profile (the APF a token writer keeps beside a token) from
     * the token's auxiliary secret instead of a password. The secret is random, so no salt is
     * used.
     */
    void setSecret(byte[] secret) {
        deriveKeys(secret, "");
    }

    /**
     * Derives the keys of an auxiliary profile being written; see {@link #setSecret(byte[])}.
     */
    void setAuxSecret(byte[] secret) {
        setSecret(secret);
    }

    /**
     * Sets keys derived before instead of deriving them from a password.
     *
     * @exception GeneralSecurityException if a key does not have the length the algorithm needs
     */
    void setProtectionKeys(byte[] cipherKey, byte[] macKey, byte[] pwTokenMacKey) throws GeneralSecurityException {
        int keyLength = protection / 8;
        int macLength = isSha1() ? keyLength : 32;
        // Every length is checked before anything is wiped, so rejected keys leave the current
        // ones in place.
        if (cipherKey == null || cipherKey.length != keyLength || macKey == null || macKey.length != macLength
                || pwTokenMacKey == null || pwTokenMacKey.length != macLength) {
            throw new GeneralSecurityException("Invalid profile protection keys for " + algorithm);
        }
        wipeKeys();
        // Copies are kept, so the caller may wipe its own arrays afterwards.
        this.cipherKey = cipherKey.clone();
        this.macKey = macKey.clone();
        this.tokenKey = pwTokenMacKey.clone();
    }

    /**
     * The password token the derived keys give, in hex.
     */
    String getPasswordToken() {
        // The token is the MAC of eight zero bytes in hex. That is 16 characters with the SHA-1
        // algorithms and 64 with HMAC-SHA256.
        return Util.toString(mac(tokenKey, new byte[8]), "");
    }

    /**
     * The password token of a profile being written; see {@link #getPasswordToken()}.
     */
    String computePasswordToken() {
        return getPasswordToken();
    }

    /**
     * The MAC of a section: of its "name=value" lines in order, each followed by a line feed.
     */
    byte[] computeSectionMac(String section) {
        StringBuilder sb = new StringBuilder();
        Vector lines = getSection(section);
        for (Iterator it = lines.iterator(); it.hasNext();) {
            // Every line, the last included, ends in a line feed. The lines "A=1" and "B=2" are
            // hashed as "A=1\nB=2\n".
            sb.append((String) it.next()).append('\n');
        }
        return mac(macKey, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The MAC of a section of a profile being written; see {@link #computeSectionMac(String)}.
     */
    byte[] macSection(String section) {
        return computeSectionMac(section);
    }

    // -------------------------------------------------------------------------------- reading

    /**
     * @return the value, or null if it is absent and not required
     * @exception UserFatalException if a required entry is absent
     */
    String readString(String section, String key, boolean required) throws UserFatalException {
        String value = getString(section, key, null);
        if (value == null && required) {
            throw missing(section, key);
        }
        return value;
    }

    /**
     * @return the value, or 0 if it is absent and not required
     * @exception UserFatalException if a required entry is absent or the value is not a number
     */
    int readInt(String section, String key, boolean required) throws UserFatalException {
        String value = readString(section, key, required);
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding spaces are ignored. An absent optional entry reads as 0, the same as an
            // entry holding 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' does not contain an integer");
        }
    }

    /**
     * Reads a protected entry.
     *
     * @return the value, or null if the entry is absent or empty and not required
     * @exception UserFatalException if a required entry is absent, or the entry has been tampered
     */
    byte[] readBytes(String section, String key, boolean required) throws UserFatalException {
        String value = getString(section, key, null);
        // An empty value counts as absent, so it is never decrypted.
        if (value == null || value.length() == 0) {
            if (required) {
                throw missing(section, key);
            }
            return null;
        }
        return unprotect(section, key, value);
    }

    X509Certificate readCertificate(String section, String key, boolean required) throws UserFatalException {
        byte[] der = readBytes(section, key, required);
        if (der == null) {
            return null;
        }
        try {
            return new X509Certificate(der);
        } catch (CertificateException e) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' does not contain a properly formatted X.509 certificate", e);
        }
    }

    /**
     * Reads a protected private key (its PKCS #8 encoding) as an exportable confined key.
     */
    EntrustPrivateKey readPrivateKey(String section, String key, KeyUsage keyUsage) throws UserFatalException {
        byte[] pkcs8 = readBytes(section, key, true);
        try {
            return ConfinedPrivateKey.getExportableInstance(pkcs8, keyUsage);
        } catch (GeneralSecurityException e) {
            throw new UserFatalException("The entry '" + key + "' in section '" + section + "' does not contain a properly formatted private key", e);
        }
    }

    /**
     * Reads a protected string (UTF-8).
     */
    String readEncodedString(String section, String key, boolean required) throws UserFatalException {
        byte[] b = readBytes(section, key, required);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    // -------------------------------------------------------------------------------- writing

    void putBinary(String section, String key, byte[] value) throws UserFatalException {
        putString(section, key, protect(section, key, value));
    }

    void putBinary(String section, String key, X509Certificate certificate) throws UserFatalException {
        putBinary(section, key, certificate.toByteArray());
    }

    void putCertificate(String section, String key, X509Certificate certificate) throws UserFatalException {
        putBinary(section, key, certificate.toByteArray());
    }

    void writeEntry(String section, String key, byte[] value) throws UserFatalException {
        putBinary(section, key, value);
    }

    void writeEntry(String section, String key, X509Certificate certificate) throws UserFatalException {
        putBinary(section, key, certificate.toByteArray());
    }

    /**
     * Writes a string entry in the clear; the section's MAC protects it.
     */
    void writeEntry(String section, String key, String value) {
        putString(section, key, value);
    }

    void writeEncodedEntry(String section, String key, byte[] value) throws UserFatalException {
        putBinary(section, key, value);
    }

    /**
     * Writes a protected string (UTF-8).
     */
    void writeEncodedEntry(String section, String key, String value) throws UserFatalException {
        putBinary(section, key, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Forgets the derived keys and every entry.
     */
    void wipe() {
        wipeKeys();
        Vector names = new Vector();
        // The names are copied first so no section is removed while the sections are still being
        // enumerated.
        for (java.util.Enumeration e = getSectionNames(); e.hasMoreElements();) {
            names.add(e.nextElement());
        }
        for (Iterator it = names.iterator(); it.hasNext();) {
            removeSection((String) it.next());
        }
    }

    /**
     * Releases the reader: see {@link #wipe()}.
     */
    void close() {
        wipe();
    }

    // -------------------------------------------------------------------------------- privates

    private boolean isSha1() {
        // Every algorithm whose name starts this way takes the SHA-1, CBC-MAC and 64-bit block
        // paths. Every other algorithm takes the SHA-256 and AES paths.
        return algorithm.startsWith("pbeWithSHA1");
    }

    private boolean isGcm() {
        return EntrustProfileProtectionAlgorithms.AES_GCM_And_SHA256.equals(algorithm);
    }

    private UserFatalException missing(String section, String key) {
        return new UserFatalException("The entry '" + key + "' in section '" + section + "' is missing");
    }

    /**
     * Stretches password || salt || label to the given length: blocks of the hash-count fold
     * iteration of SHA-1 ({@link ExtendedHasher}) or SHA-256 over the input and a block counter.
     */
    private byte[] stretch(byte[] password, byte[] salt, String label, int length) {
        byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
        byte[] input = new byte[password.length + salt.length + labelBytes.length];
        System.arraycopy(password, 0, input, 0, password.length);
        System.arraycopy(salt, 0, input, password.length, salt.length);
        System.arraycopy(labelBytes, 0, input, password.length + salt.length, labelBytes.length);
        try {
            if (isSha1()) {
                ExtendedHasher hasher = new ExtendedHasher();
                try {
                    hasher.setInput(input);
                    return hasher.getOutput(length, hashCount);
                } finally {
                    hasher.wipe();
                }
            }
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[length];
            // Each output block hashes input || a four-byte big-endian counter starting at 0. The
            // result is then re-hashed until hashCount hashes in all. A 32-byte key takes one
            // block, and 48 bytes would take two, the second trimmed to 16.
            for (int done = 0, counter = 0; done < length; counter++) {
                sha256.update(input);
                sha256.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
                byte[] t = sha256.digest();
                for (int k = 1; k < hashCount; k++) {
                    t = sha256.digest(t);
                }
                int n = Math.min(t.length, length - done);
                System.arraycopy(t, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        } finally {
            // The joined input holds the password bytes, so it is wiped on every path, failures
            // included.
            SecureUtils.wipe(input);
        }
    }

    private byte[] mac(byte[] key, byte[] data) {
        if (key == null) {
            throw new IllegalStateException("The profile protection keys have not been derived");
        }
        try {
            if (isSha1()) {
                return MacGenerator.generate(algorithm, new SecretKeySpec(key, keyAlgorithm()), data);
            }
            Mac hmac = SecureUtils.getMac("HmacSHA256");
            hmac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hmac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot compute a MAC with " + algorithm + ": " + e.getMessage(), e);
        }
    }

    private String keyAlgorithm() {
        if (algorithm.equals(EntrustProfileProtectionAlgorithms.CAST128_CBC_AND_SHA1)) {
            return "CAST128";
        }
        if (algorithm.equals(EntrustProfileProtectionAlgorithms.DES_CBC_AND_SHA1)) {
            return "DES";
        }
        if (algorithm.equals(EntrustProfileProtectionAlgorithms.DES_EDE3_CBC_AND_SHA1)) {
            return "DESede";
        }
        if (algorithm.equals(EntrustProfileProtectionAlgorithms.IDEA_CBC_AND_SHA1)) {
            return "IDEA";
        }
        // Any algorithm not named above is treated as an AES one.
        return "AES";
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher;
        if (isGcm()) {
            cipher = SecureUtils.getCipher("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(cipherKey, "AES"), new GCMParameterSpec(128, iv));
        } else {
            String name = keyAlgorithm();
            // The key keeps the name "CAST128", but the transformation asks for "CAST5", the name
            // the cipher is looked up under.
            cipher = SecureUtils.getCipher((name.equals("CAST128") ? "CAST5" : name) + "/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(cipherKey, name), new IvParameterSpec(iv));
        }
        return cipher;
    }

    private int ivLength() {
        if (isGcm()) {
            return 12;
        }
        // GCM uses a 12-byte nonce. The SHA-1 algorithms use 64-bit block ciphers and so 8-byte
        // IVs; AES in CBC mode uses 16.
        return isSha1() ? 8 : 16;
    }

    private String protect(String section, String key, byte[] value) throws UserFatalException {
        if (cipherKey == null) {
            throw new IllegalStateException("The profile protection keys have not been derived");
        }
        byte[] names = (section + key).getBytes(StandardCharsets.UTF_8);
        byte[] plain = new byte[names.length + value.length];
        System.arraycopy(names, 0, plain, 0, names.length);
        System.arraycopy(value, 0, plain, names.length, value.length);
        // The MAC covers the names as well as the value, so unprotect can detect an entry moved to
        // another place.
        byte[] mac = mac(macKey, plain);
        byte[] all = new byte[plain.length + mac.length];
        System.arraycopy(plain, 0, all, 0, plain.length);
        System.arraycopy(mac, 0, all, plain.length, mac.length);
        try {
            // Created once and reused for every entry this reader protects. Every entry gets a
            // fresh IV from it.
            if (random == null) {
                random = Entrust.getDefaultSecureRandomInstance();
            }
            byte[] iv = new byte[ivLength()];
            random.nextBytes(iv);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(all);
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            // one line: an INI value cannot hold the line breaks of MIME Base64
            return java.util.Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new UserFatalException("Unable to protect the entry '" + key + "' in section '" + section + "'", e);
        } finally {
            // Only the plaintext copies are wiped. The caller's value array is left as it was.
            SecureUtils.wipe(plain);
            SecureUtils.wipe(all);
        }
    }

    private byte[] unprotect(String section, String key, String value) throws UserFatalException {
        if (cipherKey == null) {
            throw new IllegalStateException("The profile protection keys have not been derived");
        }
        byte[] all = null;
        try {
            byte[] in = Util.Base64Decode(Util.toASCIIBytes(value));
            int ivLength = ivLength();
            // At least one ciphertext byte must follow the IV. Shorter input is reported as
            // tampering rather than failing inside the cipher.
            if (in.length <= ivLength) {
                throw tampered(section, key, null);
            }
            byte[] iv = new byte[ivLength];
            System.arraycopy(in, 0, iv, 0, ivLength);
            all = cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, ivLength, in.length - ivLength);
        } catch (Base64Exception | GeneralSecurityException e) {
            // Bad Base64, a wrong key, bad padding or a failed GCM tag all read as tampering, so
            // callers see one kind of failure.
            throw tampered(section, key, e);
        }
        try {
            byte[] names = (section + key).getBytes(StandardCharsets.UTF_8);
            int macLength = isSha1() ? 8 : 32;
            // The decrypted data is section name || entry name || value || MAC. The MAC is 8 bytes
            // for the SHA-1 algorithms and 32 for HMAC-SHA256. For example, section "Keys" and
            // entry "Enc" give 7 name bytes, so 50 decrypted bytes under HMAC-SHA256 leave an
            // 11-byte value.
            int valueLength = all.length - names.length - macLength;
            if (valueLength < 0) {
                throw tampered(section, key, null);
            }
            byte[] plain = new byte[names.length + valueLength];
            System.arraycopy(all, 0, plain, 0, plain.length);
            byte[] mac = new byte[macLength];
            System.arraycopy(all, plain.length, mac, 0, macLength);
            byte[] prefix = new byte[names.length];
            System.arraycopy(plain, 0, prefix, 0, names.length);
            // The name prefix is checked as well as the MAC, so a valid entry copied under another
            // section or entry name is refused.
            if (!CryptoUtils.isEqual(mac, mac(macKey, plain)) || !CryptoUtils.isEqual(prefix, names)) {
                // The decrypted data is wiped before the exception leaves, as on success.
                SecureUtils.wipe(plain);
                throw tampered(section, key, null);
            }
            byte[] result = new byte[valueLength];
            System.arraycopy(plain, names.length, result, 0, valueLength);
            SecureUtils.wipe(plain);
            return result;
        } finally {
            SecureUtils.wipe(all);
        }
    }

    private UserFatalException tampered(String section, String key, Exception cause) {
        String message = "The entry '" + key + "' in section '" + section + "' has been tampered";
        return cause == null ? new UserFatalException(message) : new UserFatalException(message, cause);
    }

    private void wipeKeys() {
        SecureUtils.wipe(cipherKey);
        SecureUtils.wipe(macKey);
        SecureUtils.wipe(tokenKey);
        cipherKey = null;
        macKey = null;
        tokenKey = null;
    }
}
