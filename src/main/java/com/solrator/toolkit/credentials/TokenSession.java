package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.PKCS11Types;
import com.solrator.toolkit.pkcs11.TokenInfo;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.x509.X509Certificate;

import java.nio.charset.StandardCharsets;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The token side of a Digital Identity on a PKCS#11 token: logging in and out, and reading and
 * writing the token profile.
 * <p>
 * The profile is a set of token objects found by CKA_LABEL: data objects whose CKA_VALUE holds
 * the entries ("Password Token", "Protected", "Options" and the other entries as UTF-8 text,
 * "AuxProtSecret" and the salt entry as bytes), X.509 certificate objects whose CKA_ID is the
 * ASCII key identifier of the key they certify, and private key objects with the same CKA_ID. The
 * primary certificate of a usage carries the usage's label ("Signing Certificate", "User
 * Certificate"); when it is superseded it is relabelled "Certificates". The attributes of a key
 * (profile version 4) are a private data object labelled "Key Attributes" whose CKA_APPLICATION is
 * the key identifier.
 * <p>
 * A writing session records the objects it creates; {@link #rollback()} destroys them and gives
 * the credential entries their keys back, {@link #release()} keeps them.
 */
final class TokenSession implements KeyGenerationUtil {

    /**
     * Also the CKA_LABEL of each key's private data object, whose CKA_APPLICATION is the key
     * identifier.
     */
    static final String KEY_ATTRIBUTES = "Key Attributes";

    /**
     * The label superseded primary certificates are moved to by relabelCertificate.
     */
    static final String CERTIFICATES = "Certificates";

    /** The labels of the data objects of a token profile. */
    private static final String[] DATA_LABELS = { "Password Token", "Protected", "Options", "HasAuxProf", "AuxProtSecret",
        "Entrust Path", "Entrust User", "Entrust Salt", "Certificate History", KEY_ATTRIBUTES };

    /** The labels of the certificate objects of a token profile. */
    private static final String[] CERTIFICATE_LABELS = { "Signing Certificate", "User Certificate", CERTIFICATES,
        "CA Certificates", "ROOT CA", "Intermediate CA Certificates" };

    /** The labels of the private keys of a token profile. */
    private static final String[] KEY_LABELS = { "Signing Key", "Private Keys", "Keys" };

    /**
     * The CKA_KEY_TYPE values PKCS#11 defines for RSA, DSA and EC keys; tokenKey rejects any other
     * type.
     */
    private static final long CKK_RSA = 0L;
    private static final long CKK_DSA = 1L;
    private static final long CKK_EC = 3L;

    /** The objects each writing session created and did not yet keep, by session handle. */
    private static final Map<Long, List<Long>> created = new HashMap<Long, List<Long>>();

    private PKCS11LibraryConnection connection;

    private JNIPKCS11 jni;

    private long slotId;

    /** The session the profile objects are read and written through. */
    private long session;

    /** The logged in session the token keys keep. */
    private long keySession;

    /**
     * Wiped when replaced and in close.
     */
    private byte[] auxSecret;

    /** The credential entries and their keys before this session replaced them. */
    private Map<CredentialEntry, EntrustPrivateKey> originalKeys;

    TokenSession() {
    }

    // -------------------------------------------------------------------------------- sessions

    /**
     * Opens the two read-write sessions a token write needs (the user session, index 0, which the
     * token keys keep, and a temporary one, index 1) and logs the user in with the user's
     * password, which is the token's user PIN.
     * <ul>
     * <li>With a label the token is initialised first with the SO PIN (primary) and that label,
     * and the SO sets the user PIN.</li>
     * <li>With a user PIN (secondary) the user logs in with it and changes it to the password.</li>
     * <li>With only an SO PIN the SO sets the user PIN.</li>
     * <li>With neither the token's user PIN is the password already.</li>
     * </ul>
     */
    static long[] openSessions(JNIPKCS11 jni, long slotId, SecureStringBuffer password, SecureStringBuffer primary,
            SecureStringBuffer secondary, String label) throws UserFatalException {
        // With a protected authentication path every PIN passed below is null, and the token asks
        // for it on its own reader.
        boolean protectedPath = jni.getTokenInfo(slotId).isFlagSet(TokenInfo.CKF_PROTECTED_AUTHENTICATION_PATH);
        // C_InitToken fails while sessions are open on the token, so it runs before the session is
        // opened.
        if (label != null) {
            char[] soPin = protectedPath ? null : primary.toCharArray();
            try {
                jni.initToken(slotId, soPin, label);
            } finally {
                SecureUtils.wipe(soPin);
            }
        }
        long session = jni.openSession(slotId, true);
        try {
            // A label wins over a user PIN: a freshly initialised token has no user PIN, so only
            // the SO can set it.
            if (label != null || (primary != null && secondary == null)) {
                loginSession(jni, session, slotId, protectedPath, PKCS11Types.SO_TYPE, primary);
                char[] pin = protectedPath ? null : password.toCharArray();
                try {
                    jni.initPin(session, pin);
                } finally {
                    SecureUtils.wipe(pin);
                }
                // The SO must log out first; PKCS#11 allows one user type logged in at a time per
                // token.
                jni.logout(session);
            } else if (secondary != null) {
                loginSession(jni, session, slotId, protectedPath, PKCS11Types.USER_TYPE, secondary);
                if (protectedPath) {
                    // Null PINs make the token collect the old and new PIN itself.
                    jni.setPin(session, null, null);
                } else {
                    jni.setPin(session, secondary.toString(), password.toString());
                }
            }
            // Always the last step, so every branch ends with the user logged in with the
            // password.
            loginSession(jni, session, slotId, protectedPath, PKCS11Types.USER_TYPE, password);
            // Login state is shared by all sessions on the token, so the temporary session opened
            // now is logged in too.
            return new long[] { session, jni.openSession(slotId, true) };
        } catch (UserFatalException e) {
            try {
                jni.closeSession(session);
            } catch (UserFatalException ignored) {
                // the original failure is the one reported
            }
            throw e;
        }
    }

    /**
     * Logs the user type (PKCS11Types.SO_TYPE or USER_TYPE) in to the token of the session, with
     * the password, or with none when the token has a protected authentication path.
     */
    static void loginSession(JNIPKCS11 jni, long session, long slotId, boolean protectedPath, int userType,
            SecureStringBuffer password) throws UserFatalException {
        char[] pin = protectedPath ? null : password.toCharArray();
        try {
            jni.login(session, userType, pin);
        } finally {
            SecureUtils.wipe(pin);
        }
    }

    /**
     * Logs the token of the session out; a token that is no longer logged in is not an error.
     */
    static void logoutSession(JNIPKCS11 jni, long session, long slotId) throws UserFatalException {
        try {
            jni.logout(session);
        } catch (UserFatalException e) {
            // Only a failure whose message names CKR_USER_NOT_LOGGED_IN is ignored; one with no
            // message is rethrown.
            if (e.getMessage() == null || e.getMessage().indexOf("CKR_USER_NOT_LOGGED_IN") == -1) {
                throw e;
            }
        }
    }

    /**
     * Ends the work of a session: objects it created and did not keep are destroyed, and the
     * token is logged out.
     */
    static void cleanup(JNIPKCS11 jni, long session, long slotId) throws UserFatalException {
        // Before logout, because private objects can only be destroyed while logged in.
        rollback(jni, session, slotId);
        logoutSession(jni, session, slotId);
    }

    /**
     * Destroys the objects a writing session created and did not keep.
     */
    static void rollback(JNIPKCS11 jni, long session, long slotId) {
        List<Long> handles;
        synchronized (created) {
            // Removed under the lock, so a second rollback or a later cleanup of the same session
            // finds nothing.
            handles = created.remove(Long.valueOf(session));
        }
        if (handles == null) {
            return;
        }
        // Newest first; a failure on one object does not stop the rest.
        for (int i = handles.size() - 1; i >= 0; i--) {
            try {
                jni.destroyObject(session, handles.get(i).longValue());
            } catch (UserFatalException e) {
                // destroy what can be destroyed
            }
        }
    }

    /**
     * A session that writes a new Digital Identity through the temporary session; unless the token
     * was just initialised (newToken), the objects of a Digital Identity already on it are dealt
     * with as the deletion mechanism says (destroyed when it is null).
     */
    static TokenSession create(PKCS11LibraryConnection connection, JNIPKCS11 jni, long slotId, long sessionHandle,
            long tempSessionHandle, boolean newToken, TokenDeletionMechanism deletionMechanism) throws UserFatalException {
        TokenSession s = new TokenSession();
        // Profile objects go through the temporary session; keys keep the user session as
        // keySession.
        s.attach(connection, jni, slotId, tempSessionHandle, sessionHandle);
        // Anything but KEEP_OBJECTS, null included, destroys the profile already on the token.
        if (!newToken && deletionMechanism != TokenDeletionMechanism.KEEP_OBJECTS) {
            s.destroyProfile();
        }
        return s;
    }

    /**
     * The generator of the key pairs of a new Digital Identity on the token; see
     * {@link #create}.
     */
    static KeyGenerationUtil createKeyGenerator(PKCS11LibraryConnection connection, JNIPKCS11 jni, long slotId,
            long sessionHandle, long tempSessionHandle, boolean newToken, TokenDeletionMechanism deletionMechanism)
            throws UserFatalException {
        return create(connection, jni, slotId, sessionHandle, tempSessionHandle, newToken, deletionMechanism);
    }

    /**
     * Generates an RSA key pair on the token; the private key stays there, labelled for its usage
     * until the writer labels it with its certificate's key identifier.
     */
    @Override
    public KeyPair generateKeyPair(KeyGenerationParams params) throws KeyGenerationException {
        // Only RSA pairs are generated here; other algorithms fail before the token is touched.
        if (!"RSA".equalsIgnoreCase(params.getKeyAlgorithm())) {
            throw new KeyGenerationException("Only RSA key pairs can be generated on a PKCS#11 device; found: " + params.getKeyAlgorithm());
        }
        try {
            long[] handles = this.jni.generateRSAKeyPair(this.session, params.getKeySizeBits(),
                    CredentialWriterImpl.keyLabel(params.getKeyUsage()));
            // Only the private key is recorded, because the public key object is destroyed below.
            record(handles[1]);
            // BigInteger(1, ...) reads the bytes as unsigned, so a modulus whose top bit is set
            // stays positive.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, this.jni.getRSAPrivateKeyModulus(this.session, handles[0])),
                    new BigInteger(1, this.jni.getRSAPublicExponent(this.session, handles[0])));
            // Only the modulus and exponent were needed; the software public key is built from
            // them.
            this.jni.destroyObject(this.session, handles[0]);
            return new KeyPair(KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(spec),
                    new TokenRSAPrivateKey(this.connection, this.keySession, handles[1], this.slotId));
        } catch (UserFatalException e) {
            throw new KeyGenerationException("Unable to generate an RSA key pair on the PKCS#11 device", e);
        } catch (java.security.GeneralSecurityException e) {
            throw new KeyGenerationException("Unable to generate an RSA key pair on the PKCS#11 device", e);
        }
    }

    // -------------------------------------------------------------------------------- set up

    /**
     * Sets up a session that reads the profile through the logged in session.
     */
    void initialize(PKCS11LibraryConnection connection, JNIPKCS11 jni, long slotId, long sessionHandle) {
        // Reading uses one session for both profile objects and keys.
        attach(connection, jni, slotId, sessionHandle, sessionHandle);
    }

    /**
     * Sets up a session that writes through the read-write session; the keys it makes keep the
     * logged in session.
     */
    void attach(PKCS11LibraryConnection connection, JNIPKCS11 jni, long slotId, long session, long sessionHandle) {
        this.connection = connection;
        this.jni = jni;
        this.slotId = slotId;
        this.session = session;
        this.keySession = sessionHandle;
    }

    /**
     * Remembers the keys of the credential entries, which a rollback gives back to them.
     */
    void init(List keys, List keyInfoList, CredentialEntry signVerifyKey) throws UserFatalException {
        // Keyed by identity, so two entries that are equal but distinct keep their own original
        // keys.
        this.originalKeys = new IdentityHashMap<CredentialEntry, EntrustPrivateKey>();
        remember(keys);
        remember(keyInfoList);
        if (signVerifyKey != null) {
            this.originalKeys.put(signVerifyKey, signVerifyKey.getPrivateKey());
        }
    }

    /**
     * The auxiliary secret of the profile, for the objects kept public.
     */
    void setAuxSecret(byte[] secret) {
        useAuxSecret(secret);
    }

    void useAuxSecret(byte[] secret) {
        // The previous secret is wiped before the copy replaces it; the copy keeps the caller's
        // later wiping from reaching it.
        SecureUtils.wipe(this.auxSecret);
        this.auxSecret = secret == null ? null : secret.clone();
    }

    /**
     * Destroys the objects created through this session and gives the credential entries their
     * keys back.
     */
    void rollback() {
        // Token objects first, then the entries get back the keys they had before init.
        rollback(this.jni, this.session, this.slotId);
        if (this.originalKeys != null) {
            for (Map.Entry<CredentialEntry, EntrustPrivateKey> e : this.originalKeys.entrySet()) {
                e.getKey().setPrivateKey(e.getValue());
            }
        }
    }

    /**
     * Keeps the objects written and forgets the session's secrets.
     */
    void release() {
        // Dropping the record means a later rollback or cleanup of this session no longer destroys
        // what was written.
        synchronized (created) {
            created.remove(Long.valueOf(this.session));
        }
        close();
    }

    /**
     * Forgets the session's secrets; the session handles stay open.
     */
    void close() {
        SecureUtils.wipe(this.auxSecret);
        this.auxSecret = null;
        // Sessions are not closed or logged out here.
        this.originalKeys = null;
    }

    // -------------------------------------------------------------------------------- reading

    /**
     * The UTF-8 text of a data object, or null if there is none and it is not required.
     */
    String readString(boolean isPrivate, String label, boolean required) throws UserFatalException {
        byte[] value = readBytes(isPrivate, label, required);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    String findStringObject(boolean isPrivate, String label, boolean required) throws UserFatalException {
        return readString(isPrivate, label, required);
    }

    Integer readInteger(boolean isPrivate, String label, boolean required) throws UserFatalException {
        String value = readString(isPrivate, label, required);
        if (value == null) {
            return null;
        }
        try {
            // Whitespace around the digits is allowed: " 4\n" reads as 4.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new UserFatalException("The token entry '" + label + "' does not represent an integer");
        }
    }

    /**
     * The value of a data object, or null if there is none and it is not required.
     */
    byte[] readBytes(boolean isPrivate, String label, boolean required) throws UserFatalException {
        long handle = this.jni.getByteArrayHandle(this.session, isPrivate, label);
        // Handle 0 is the PKCS#11 invalid handle, meaning no object has the label.
        if (handle == 0L) {
            if (required) {
                throw missing(label);
            }
            return null;
        }
        return this.jni.getValue(this.session, handle);
    }

    /**
     * The certificate with the label and, when keyName is given, the key identifier; null if
     * there is none and it is not required.
     */
    X509Certificate readCertificate(boolean isPrivate, String label, String keyName, boolean primary, boolean required) throws UserFatalException {
        long handle = this.jni.getCertificateHandle(this.session, isPrivate, label, keyName == null ? null : ascii(keyName));
        if (handle == 0L) {
            if (required) {
                throw missing(label);
            }
            return null;
        }
        return certificate(handle, label);
    }

    X509Certificate findCertificate(boolean isPrivate, String label, String keyName, boolean primary, boolean required) throws UserFatalException {
        return readCertificate(isPrivate, label, keyName, primary, required);
    }

    /**
     * The certificates with the label, or null if there are none and they are not required.
     */
    List readCertificates(boolean isPrivate, String label, boolean required) throws UserFatalException {
        long[] handles = this.jni.getCertificateHandles(this.session, isPrivate, label);
        if (handles.length == 0) {
            if (required) {
                throw missing(label);
            }
            return null;
        }
        List<X509Certificate> list = new ArrayList<X509Certificate>();
        for (long handle : handles) {
            list.add(certificate(handle, label));
        }
        return list;
    }

    /**
     * The private key with the label; it is required.
     */
    TokenPrivateKey readPrivateKey(String label) throws UserFatalException {
        TokenPrivateKey[] keys = readPrivateKeys(label, true);
        // With several keys under the label, the first one found is returned.
        return keys[0];
    }

    /**
     * The private keys with the label, or null if there are none and they are not required.
     */
    TokenPrivateKey[] readPrivateKeys(String label, boolean required) throws UserFatalException {
        long[] handles = this.jni.getPrivateKeyHandles(this.session, label);
        if (handles.length == 0) {
            if (required) {
                throw missing(label);
            }
            return null;
        }
        TokenPrivateKey[] keys = new TokenPrivateKey[handles.length];
        for (int i = 0; i < handles.length; i++) {
            keys[i] = tokenKey(handles[i]);
        }
        return keys;
    }

    /**
     * The key identifier (CKA_ID) of a key with the label.
     */
    String readKeyName(String label, long handle) throws UserFatalException {
        byte[] id = this.jni.getId(this.session, handle);
        if (id == null || id.length == 0) {
            throw new UserFatalException("A key in the token entry '" + label + "' has no key identifier");
        }
        // CKA_ID is read as ASCII, matching how writing encodes the key identifier.
        return new String(id, StandardCharsets.US_ASCII);
    }

    KeyAttributes2 readKeyAttributes(String keyName) throws UserFatalException {
        long[] handles = this.jni.getDataObjectHandles(this.session, true, KEY_ATTRIBUTES, keyName);
        if (handles.length == 0) {
            throw missing(KEY_ATTRIBUTES + " (" + keyName + ")");
        }
        try {
            // With several attribute objects for one key, only the first found is read.
            return new KeyAttributes2(new String(this.jni.getValue(this.session, handles[0]), StandardCharsets.US_ASCII));
        } catch (ParseException e) {
            throw new UserFatalException("The token entry '" + KEY_ATTRIBUTES + "' of the key '" + keyName + "' is not properly formatted", e);
        }
    }

    // -------------------------------------------------------------------------------- writing

    /**
     * Sets the text of a data object: one already there is replaced (a token may keep the value
     * of a data object read-only).
     */
    void writeString(String value, boolean isPrivate, String label) throws UserFatalException {
        // The old object is destroyed, not recorded, so a rollback removes the new value but
        // cannot bring the old one back.
        long handle = this.jni.getStringHandle(this.session, isPrivate, label);
        if (handle != 0L) {
            this.jni.destroyObject(this.session, handle);
        }
        record(this.jni.createDataObject(this.session, isPrivate, label, null, value.getBytes(StandardCharsets.UTF_8)));
    }

    void writeCertificate(X509Certificate certificate, boolean isPrivate, String label, String keyId, boolean primary) throws UserFatalException {
        record(this.jni.createCertificateObject(this.session, isPrivate, label, keyId == null ? null : ascii(keyId),
                certificate.getSubjectX500Principal().getEncoded(), certificate.toByteArray()));
    }

    /**
     * Writes the certificate unless the same one is already there under the label (and key
     * identifier); other certificates under them are replaced.
     */
    void updateCertificate(X509Certificate certificate, boolean isPrivate, String label, String keyId, boolean primary) throws UserFatalException {
        byte[] encoded = certificate.toByteArray();
        boolean present = false;
        // Every matching copy of the same encoding is kept; only differing certificates are
        // destroyed, and those are not restored by a rollback.
        for (long handle : certificateHandles(isPrivate, label, keyId)) {
            if (Arrays.equals(encoded, this.jni.getValue(this.session, handle))) {
                present = true;
            } else {
                this.jni.destroyObject(this.session, handle);
            }
        }
        if (!present) {
            writeCertificate(certificate, isPrivate, label, keyId, primary);
        }
    }

    /**
     * A primary certificate (under its usage's label) that is superseded becomes one of the
     * "Certificates", found by its key identifier.
     */
    void relabelCertificate(boolean isPrivate, String label, String keyId, boolean primary) throws UserFatalException {
        // Non-primary certificates and ones already labelled "Certificates" are left as they are.
        if (!primary || CERTIFICATES.equals(label)) {
            return;
        }
        for (long handle : certificateHandles(isPrivate, label, keyId)) {
            this.jni.setNewLabel(this.session, handle, CERTIFICATES);
        }
    }

    void labelPrivateKey(TokenPrivateKey key, String label, String keyId) throws UserFatalException {
        // The label is set before CKA_ID; if setting the ID fails the key keeps the new label.
        this.jni.setNewLabel(this.session, key.getObjectHandle(), label);
        this.jni.setId(this.session, key.getObjectHandle(), ascii(keyId));
    }

    /**
     * Puts a software key on the token (RSA keys; the token key may sign and decrypt as the key's
     * usage allows) and returns the token key.
     */
    TokenPrivateKey importPrivateKey(ConfinedPrivateKey key, String label, String keyId, Integer permissions,
            boolean wrapTransferCapable, boolean current) throws UserFatalException {
        byte[] pkcs8 = null;
        try {
            pkcs8 = CredentialWriterBase.unmaskKey(key);
            // Parsed with SunRsaSign, so non-RSA PKCS #8 keys fail here and take the "Only RSA"
            // error.
            PrivateKey plain = KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            // The token object is built from the CRT values, so a key without them is refused.
            if (!(plain instanceof RSAPrivateCrtKey)) {
                throw new UserFatalException("Only RSA private keys with their CRT values can be written to a PKCS#11 device");
            }
            long handle = this.jni.createRSAPrivateKeyObject(this.session, label, ascii(keyId), (RSAPrivateCrtKey) plain,
                    key.isSigningAllowed(), key.isDecryptionAllowed());
            record(handle);
            return new TokenRSAPrivateKey(this.connection, this.keySession, handle, this.slotId);
        } catch (KeyException e) {
            throw new UserFatalException("The private key cannot be written to the PKCS#11 device", e);
        } catch (java.security.GeneralSecurityException e) {
            throw new UserFatalException("Only RSA private keys can be written to a PKCS#11 device", e);
        } finally {
            // The unmasked plaintext key is wiped on every path.
            SecureUtils.wipe(pkcs8);
        }
    }

    void writeKeyAttributes(KeyAttributes2 attributes, String keyId) throws UserFatalException {
        // Old attribute objects are destroyed, not recorded, so a rollback cannot restore them.
        removeKeyAttributes(keyId);
        record(this.jni.createDataObject(this.session, true, KEY_ATTRIBUTES, keyId, attributes.encode()));
    }

    void updateKeyAttributes(KeyAttributes2 attributes, String keyId) throws UserFatalException {
        writeKeyAttributes(attributes, keyId);
    }

    void removeKeyAttributes(String keyId) throws UserFatalException {
        for (long handle : this.jni.getDataObjectHandles(this.session, true, KEY_ATTRIBUTES, keyId)) {
            this.jni.destroyObject(this.session, handle);
        }
    }

    // -------------------------------------------------------------------------------- privates

    /**
     * Destroys the objects of a Digital Identity on the token, public and private.
     */
    private void destroyProfile() throws UserFatalException {
        // Private objects first, then public; the private ones need the logged in session.
        for (int p = 0; p < 2; p++) {
            boolean isPrivate = p == 0;
            for (String label : DATA_LABELS) {
                for (long handle : this.jni.getDataObjectHandles(this.session, isPrivate, label, null)) {
                    this.jni.destroyObject(this.session, handle);
                }
            }
            for (String label : CERTIFICATE_LABELS) {
                for (long handle : this.jni.getCertificateHandles(this.session, isPrivate, label)) {
                    this.jni.destroyObject(this.session, handle);
                }
            }
        }
        // Keys are looked up by label only, so this runs once rather than per privacy pass.
        for (String label : KEY_LABELS) {
            for (long handle : this.jni.getPrivateKeyHandles(this.session, label)) {
                this.jni.destroyObject(this.session, handle);
            }
        }
    }

    private long[] certificateHandles(boolean isPrivate, String label, String keyId) throws UserFatalException {
        // Without a key identifier every certificate with the label is matched.
        if (keyId == null) {
            return this.jni.getCertificateHandles(this.session, isPrivate, label);
        }
        long handle = this.jni.getCertificateHandle(this.session, isPrivate, label, ascii(keyId));
        // With a key identifier at most one certificate is matched.
        return handle == 0L ? new long[0] : new long[] { handle };
    }

    private X509Certificate certificate(long handle, String label) throws UserFatalException {
        try {
            return new X509Certificate(this.jni.getValue(this.session, handle));
        } catch (java.security.cert.CertificateException e) {
            throw new UserFatalException("The token entry '" + label + "' does not contain a properly formatted X.509 certificate", e);
        }
    }

    private TokenPrivateKey tokenKey(long handle) throws UserFatalException {
        long type = this.jni.getKeyType(this.session, handle);
        if (type == CKK_RSA) {
            return new TokenRSAPrivateKey(this.connection, this.keySession, handle, this.slotId);
        }
        if (type == CKK_DSA) {
            return new TokenDSAPrivateKey(this.connection, this.keySession, handle, this.slotId);
        }
        if (type == CKK_EC) {
            return new TokenECPrivateKey(this.connection, this.keySession, handle, this.slotId);
        }
        // Types other than RSA, DSA and EC stop the read instead of yielding an unusable key.
        throw new UserFatalException("Unsupported private key type on the PKCS#11 device: " + type);
    }

    private void remember(List entries) {
        if (entries == null) {
            return;
        }
        for (Object o : entries) {
            // The lists hold CredentialEntry objects; anything else fails the cast.
            CredentialEntry entry = (CredentialEntry) o;
            this.originalKeys.put(entry, entry.getPrivateKey());
        }
    }

    private void record(long handle) {
        synchronized (created) {
            // The list is per session handle, created on first use.
            List<Long> handles = created.get(Long.valueOf(this.session));
            if (handles == null) {
                handles = new ArrayList<Long>();
                created.put(Long.valueOf(this.session), handles);
            }
            handles.add(Long.valueOf(handle));
        }
    }

    private static byte[] ascii(String s) {
        // Characters outside ASCII become '?', so identifiers that differ only in such characters
        // map to the same CKA_ID.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static UserFatalException missing(String label) {
        return new UserFatalException("The required token entry '" + label + "' is missing");
    }
}
