package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.UserFatalException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;
import sun.security.pkcs11.wrapper.CK_RSA_PKCS_PSS_PARAMS;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * The bridge to a PKCS#11 library. The calls go through the JDK's own PKCS#11 wrapper (module
 * jdk.crypto.cryptoki); the few functions it has no entry for (C_InitToken, C_InitPIN, C_SetPIN)
 * come from the native library that {@link JniInitializer#initializePkcs11()} loads.
 * <p>
 * A failed call throws a UserFatalException whose message carries the PKCS#11 error name, for
 * example "C_Login: CKR_PIN_INCORRECT".
 * <p>
 * Token profile objects are found by their class, CKA_PRIVATE and CKA_LABEL: a string or byte
 * array is the CKA_VALUE of a data object, a certificate is an X.509 certificate object whose
 * CKA_ID is the key identifier.
 */
public final class JNIPKCS11 {

    /**
     * CKF_OS_LOCKING_OK and CKF_RW_SESSION share 0x2 but belong to different flag sets: initialize
     * arguments and session flags.
     */
    private static final long CKF_OS_LOCKING_OK = 0x2L;
    private static final long CKF_RW_SESSION = 0x2L;
    private static final long CKF_SERIAL_SESSION = 0x4L;
    private static final long CKR_USER_ALREADY_LOGGED_IN = 0x100L;
    private static final long CKR_BUFFER_TOO_SMALL = 0x150L;

    static final long CKO_DATA = 0L;
    static final long CKO_CERTIFICATE = 1L;
    static final long CKO_PRIVATE_KEY = 3L;

    private static final long CKA_CLASS = 0x0L;
    private static final long CKA_TOKEN = 0x1L;
    private static final long CKA_PRIVATE = 0x2L;
    private static final long CKA_LABEL = 0x3L;
    private static final long CKA_APPLICATION = 0x10L;
    private static final long CKA_VALUE = 0x11L;
    private static final long CKA_CERTIFICATE_TYPE = 0x80L;
    private static final long CKA_KEY_TYPE = 0x100L;
    private static final long CKA_SUBJECT = 0x101L;
    private static final long CKA_ID = 0x102L;
    private static final long CKA_SENSITIVE = 0x103L;
    private static final long CKA_ENCRYPT = 0x104L;
    private static final long CKA_DECRYPT = 0x105L;
    private static final long CKA_UNWRAP = 0x107L;
    private static final long CKA_SIGN = 0x108L;
    private static final long CKA_VERIFY = 0x10AL;
    private static final long CKA_MODULUS = 0x120L;
    private static final long CKA_MODULUS_BITS = 0x121L;
    private static final long CKA_PUBLIC_EXPONENT = 0x122L;
    private static final long CKA_PRIVATE_EXPONENT = 0x123L;
    private static final long CKA_PRIME_1 = 0x124L;
    private static final long CKA_PRIME_2 = 0x125L;
    private static final long CKA_EXPONENT_1 = 0x126L;
    private static final long CKA_EXPONENT_2 = 0x127L;
    private static final long CKA_COEFFICIENT = 0x128L;
    private static final long CKA_PRIME = 0x130L;
    private static final long CKA_SUBPRIME = 0x131L;
    private static final long CKA_BASE = 0x132L;
    private static final long CKA_VALUE_LEN = 0x161L;
    private static final long CKA_EXTRACTABLE = 0x162L;
    private static final long CKA_EC_PARAMS = 0x180L;

    private static final long CKK_RSA = 0L;

    /** The hash and MGF1 names the JDK's PSS parameter class takes, by PKCS#11 mechanism id. */
    private static final Map<Long, String> PSS_HASHES = new HashMap<Long, String>();

    static {
        // The keys are the mechanism ids CKM_SHA_1, CKM_SHA224, CKM_SHA256, CKM_SHA384 and
        // CKM_SHA512. Any other hash mechanism is rejected before C_SignInit.
        PSS_HASHES.put(Long.valueOf(0x220L), "SHA-1");
        PSS_HASHES.put(Long.valueOf(0x255L), "SHA-224");
        PSS_HASHES.put(Long.valueOf(0x250L), "SHA-256");
        PSS_HASHES.put(Long.valueOf(0x260L), "SHA-384");
        PSS_HASHES.put(Long.valueOf(0x270L), "SHA-512");
    }

    /** CKG_MGF1_* values and the hash each names. */
    private static final String[] MGF1_HASHES = { null, "SHA-1", "SHA-256", "SHA-384", "SHA-512", "SHA-224" };

    /**
     * Null until initialize succeeds, so any call made before that throws a NullPointerException.
     */
    private PKCS11 pkcs11;

    /**
     * Passed to the native functions so they address the same library as the JDK wrapper.
     */
    private String libraryPath;

    /** Idle temporary sessions, by slot. */
    private final Map<Long, Deque<Long>> temporarySessions = new HashMap<Long, Deque<Long>>();

    /** Sessions opened through this object and not yet closed. */
    private final List<Long> openSessions = new ArrayList<Long>();

    public JNIPKCS11() {
    }

    /**
     * Loads and initialises the PKCS#11 library at the given path. The library stays initialised
     * for the life of the process, as the JDK's wrapper keeps it.
     */
    public void initialize(String libraryPath) throws UserFatalException {
        // The native library is loaded once per process; later instances reuse it.
        if (!JniInitializer.isPkcs11Initialized()) {
            JniInitializer.initializePkcs11();
        }
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        // Lets the PKCS#11 library use the operating system's locks, so one library instance can
        // be called from several threads.
        args.flags = CKF_OS_LOCKING_OK;
        try {
            // The last argument false makes the wrapper call C_Initialize itself, so its failure
            // is reported as C_Initialize.
            this.pkcs11 = PKCS11.getInstance(libraryPath, "C_GetFunctionList", args, false);
        } catch (PKCS11Exception e) {
            throw error("C_Initialize", e);
        } catch (java.io.IOException e) {
            throw new UserFatalException("Unable to load the PKCS#11 library " + libraryPath, e);
        }
        // Set only after a successful load, so a failed initialize keeps the earlier path.
        this.libraryPath = libraryPath;
    }

    /**
     * Closes the sessions opened through this object.
     */
    public void close() throws UserFatalException {
        List<Long> sessions;
        synchronized (this) {
            sessions = new ArrayList<Long>(openSessions);
            temporarySessions.clear();
        }
        // Closes outside the lock. If one close throws, the sessions after it stay in
        // openSessions.
        for (Long session : sessions) {
            closeSession(session.longValue());
        }
    }

    public Info getInfo() throws UserFatalException {
        try {
            CK_INFO ck = pkcs11.C_GetInfo();
            Info info = new Info();
            // PKCS#11 pads these fixed-length fields with blanks, and they are passed on
            // untrimmed.
            call(info, "setCryptokiVersion", Integer.valueOf(ck.cryptokiVersion.major), Integer.valueOf(ck.cryptokiVersion.minor));
            call(info, "setManufacturerID", new String(ck.manufacturerID));
            set(info, "m_flags", Long.valueOf(ck.flags));
            call(info, "setLibraryDescription", new String(ck.libraryDescription));
            call(info, "setLibraryVersion", Integer.valueOf(ck.libraryVersion.major), Integer.valueOf(ck.libraryVersion.minor));
            return info;
        } catch (PKCS11Exception e) {
            throw error("C_GetInfo", e);
        }
    }

    public SlotList getSlotList(boolean tokenPresent) throws UserFatalException {
        try {
            SlotList list = new SlotList();
            set(list, "m_slotIDs", pkcs11.C_GetSlotList(tokenPresent));
            return list;
        } catch (PKCS11Exception e) {
            throw error("C_GetSlotList", e);
        }
    }

    public SlotInfo getSlotInfo(long slotID) throws UserFatalException {
        try {
            CK_SLOT_INFO ck = pkcs11.C_GetSlotInfo(slotID);
            SlotInfo info = new SlotInfo();
            call(info, "setSlotDescription", new String(ck.slotDescription));
            call(info, "setManufacturerID", new String(ck.manufacturerID));
            set(info, "m_flags", Long.valueOf(ck.flags));
            call(info, "setHardwareVersion", Integer.valueOf(ck.hardwareVersion.major), Integer.valueOf(ck.hardwareVersion.minor));
            call(info, "setFirmwareVersion", Integer.valueOf(ck.firmwareVersion.major), Integer.valueOf(ck.firmwareVersion.minor));
            return info;
        } catch (PKCS11Exception e) {
            throw error("C_GetSlotInfo", e);
        }
    }

    public TokenInfo getTokenInfo(long slotID) throws UserFatalException {
        try {
            CK_TOKEN_INFO ck = pkcs11.C_GetTokenInfo(slotID);
            TokenInfo info = new TokenInfo();
            call(info, "setLabel", new String(ck.label));
            call(info, "setManufacturerID", new String(ck.manufacturerID));
            call(info, "setModel", new String(ck.model));
            call(info, "setSerialNumber", new String(ck.serialNumber));
            call(info, "setUTCTime", new String(ck.utcTime));
            call(info, "setHardwareVersion", Integer.valueOf(ck.hardwareVersion.major), Integer.valueOf(ck.hardwareVersion.minor));
            call(info, "setFirmwareVersion", Integer.valueOf(ck.firmwareVersion.major), Integer.valueOf(ck.firmwareVersion.minor));
            set(info, "m_flags", Long.valueOf(ck.flags));
            set(info, "m_maxSessionCount", Long.valueOf(ck.ulMaxSessionCount));
            set(info, "m_sessionCount", Long.valueOf(ck.ulSessionCount));
            set(info, "m_maxRwSessionCount", Long.valueOf(ck.ulMaxRwSessionCount));
            set(info, "m_rwSessionCount", Long.valueOf(ck.ulRwSessionCount));
            set(info, "m_maxPinLen", Long.valueOf(ck.ulMaxPinLen));
            set(info, "m_minPinLen", Long.valueOf(ck.ulMinPinLen));
            set(info, "m_totalPublicMemory", Long.valueOf(ck.ulTotalPublicMemory));
            set(info, "m_freePublicMemory", Long.valueOf(ck.ulFreePublicMemory));
            set(info, "m_totalPrivateMemory", Long.valueOf(ck.ulTotalPrivateMemory));
            set(info, "m_freePrivateMemory", Long.valueOf(ck.ulFreePrivateMemory));
            return info;
        } catch (PKCS11Exception e) {
            throw error("C_GetTokenInfo", e);
        }
    }

    public SessionInfo getSessionInfo(long sessionHandle) throws UserFatalException {
        try {
            CK_SESSION_INFO ck = pkcs11.C_GetSessionInfo(sessionHandle);
            SessionInfo info = new SessionInfo();
            set(info, "m_slotID", Long.valueOf(ck.slotID));
            set(info, "m_state", Long.valueOf(ck.state));
            set(info, "m_flags", Long.valueOf(ck.flags));
            set(info, "m_deviceError", Long.valueOf(ck.ulDeviceError));
            return info;
        } catch (PKCS11Exception e) {
            throw error("C_GetSessionInfo", e);
        }
    }

    public MechanismList getMechanismList(long slotID) throws UserFatalException {
        try {
            MechanismList list = new MechanismList();
            set(list, "m_mechanisms", pkcs11.C_GetMechanismList(slotID));
            return list;
        } catch (PKCS11Exception e) {
            throw error("C_GetMechanismList", e);
        }
    }

    public MechanismInfo getMechanismInfo(long slotID, long mechanismID) throws UserFatalException {
        try {
            CK_MECHANISM_INFO ck = pkcs11.C_GetMechanismInfo(slotID, mechanismID);
            MechanismInfo info = new MechanismInfo();
            set(info, "m_minKeySize", Long.valueOf(ck.ulMinKeySize));
            set(info, "m_maxKeySize", Long.valueOf(ck.ulMaxKeySize));
            set(info, "m_flags", Long.valueOf(ck.flags));
            return info;
        } catch (PKCS11Exception e) {
            throw error("C_GetMechanismInfo", e);
        }
    }

    // ------------------------------------------------------------------------------ sessions

    public long openSession(long slotID, boolean readWrite) throws UserFatalException {
        try {
            // PKCS#11 requires CKF_SERIAL_SESSION on every C_OpenSession. The session is recorded
            // only after the library has opened it.
            long session = pkcs11.C_OpenSession(slotID, CKF_SERIAL_SESSION | (readWrite ? CKF_RW_SESSION : 0L), null, null);
            synchronized (this) {
                openSessions.add(Long.valueOf(session));
            }
            return session;
        } catch (PKCS11Exception e) {
            throw error("C_OpenSession", e);
        }
    }

    public void closeSession(long session) throws UserFatalException {
        synchronized (this) {
            // The handle leaves both lists before C_CloseSession, so it is never handed out again
            // even if the close fails.
            openSessions.remove(Long.valueOf(session));
            // A closed handle must not stay in any slot's idle queue.
            for (Deque<Long> idle : temporarySessions.values()) {
                idle.remove(Long.valueOf(session));
            }
        }
        try {
            pkcs11.C_CloseSession(session);
        } catch (PKCS11Exception e) {
            throw error("C_CloseSession", e);
        }
    }

    /**
     * A read-write session on the slot for one operation: an idle one, or a new one. The login
     * state of the token applies to it as to every session of the slot.
     */
    public long getTemporarySession(long slotID) throws UserFatalException {
        synchronized (this) {
            Deque<Long> idle = temporarySessions.get(Long.valueOf(slotID));
            if (idle != null && !idle.isEmpty()) {
                // Idle sessions are reused last-released-first.
                return idle.pop().longValue();
            }
        }
        // Opened outside the lock. A new session joins the idle queue only when it is released.
        return openSession(slotID, true);
    }

    /**
     * Gives a temporary session back for reuse; a 0 handle (none was got) is ignored.
     */
    public void releaseTemporarySession(long slotID, long session) {
        // 0 is never a valid PKCS#11 session handle.
        if (session == 0L) {
            return;
        }
        synchronized (this) {
            Deque<Long> idle = temporarySessions.get(Long.valueOf(slotID));
            if (idle == null) {
                idle = new ArrayDeque<Long>();
                temporarySessions.put(Long.valueOf(slotID), idle);
            }
            // Without this check a double release would queue the handle twice and give one
            // session to two callers.
            if (!idle.contains(Long.valueOf(session))) {
                idle.push(Long.valueOf(session));
            }
        }
    }

    /**
     * Closes the idle temporary sessions of the slot.
     */
    public void closeTemporarySessions(long slotID) throws UserFatalException {
        List<Long> sessions;
        synchronized (this) {
            // Taken out of the map under the lock, then closed outside it, so a concurrent
            // getTemporarySession cannot pick a session being closed.
            Deque<Long> idle = temporarySessions.remove(Long.valueOf(slotID));
            sessions = idle == null ? new ArrayList<Long>() : new ArrayList<Long>(idle);
        }
        for (Long session : sessions) {
            closeSession(session.longValue());
        }
    }

    /**
     * Logs the user type (0 the security officer, 1 the normal user) in; a null PIN for a token
     * with a protected authentication path. A user already logged in is not an error.
     */
    public void login(long session, long userType, char[] pin) throws UserFatalException {
        try {
            pkcs11.C_Login(session, userType, pin);
        } catch (PKCS11Exception e) {
            // Login state belongs to the token and is shared by every session of the slot, so a
            // second login through another session yields this code.
            if (e.getErrorCode() != CKR_USER_ALREADY_LOGGED_IN) {
                throw error("C_Login", e);
            }
        }
    }

    public void logout(long session) throws UserFatalException {
        try {
            pkcs11.C_Logout(session);
        } catch (PKCS11Exception e) {
            throw error("C_Logout", e);
        }
    }

    /**
     * Initialises the token in the slot: every object on it is destroyed, the SO PIN is set (or
     * checked) and the label (up to 32 bytes) is written.
     */
    public void initToken(long slotID, char[] soPin, String label) throws UserFatalException {
        check("C_InitToken", nativeInitToken(libraryPath, slotID, utf8(soPin), label.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Sets the normal user's PIN; the session must be a read-write session of the logged in SO.
     */
    public void initPin(long session, char[] pin) throws UserFatalException {
        check("C_InitPIN", nativeInitPIN(libraryPath, session, utf8(pin)));
    }

    /**
     * Changes the PIN of the user logged in to the session (null PINs for a protected
     * authentication path, where the PINs are entered on the device).
     */
    public void setPin(long session, String oldPin, String newPin) throws UserFatalException {
        check("C_SetPIN", nativeSetPIN(libraryPath, session,
                oldPin == null ? null : oldPin.getBytes(StandardCharsets.UTF_8),
                newPin == null ? null : newPin.getBytes(StandardCharsets.UTF_8)));
    }

    // ------------------------------------------------------------------------------ objects

    public void setStringObject(long session, boolean isPrivate, String label, String value) throws UserFatalException {
        // The string is stored as UTF-8 bytes in a data object; getValue returns those bytes.
        setByteArrayObject(session, isPrivate, label, value.getBytes(StandardCharsets.UTF_8));
    }

    public void setByteArrayObject(long session, boolean isPrivate, String label, byte[] value) throws UserFatalException {
        createDataObject(session, isPrivate, label, null, value);
    }

    /**
     * Adds a data object (the application, CKA_APPLICATION, may be null) and returns its handle.
     */
    public long createDataObject(long session, boolean isPrivate, String label, String application, byte[] value) throws UserFatalException {
        List<CK_ATTRIBUTE> attributes = new ArrayList<CK_ATTRIBUTE>();
        attributes.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA));
        // CKA_TOKEN true keeps the object on the token. findObjects searches only token objects,
        // so session objects are never found.
        attributes.add(new CK_ATTRIBUTE(CKA_TOKEN, true));
        attributes.add(new CK_ATTRIBUTE(CKA_PRIVATE, isPrivate));
        attributes.add(new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()));
        if (application != null) {
            attributes.add(new CK_ATTRIBUTE(CKA_APPLICATION, application.toCharArray()));
        }
        attributes.add(new CK_ATTRIBUTE(CKA_VALUE, value));
        return createObject(session, attributes.toArray(new CK_ATTRIBUTE[attributes.size()]));
    }

    /** The handle of the data object with the label, or 0. */
    public long getStringHandle(long session, boolean isPrivate, String label) throws UserFatalException {
        // If several objects share the label, the first one in the library's order is returned.
        return first(getDataObjectHandles(session, isPrivate, label, null));
    }

    /** The handles of the data objects with the label and application (null for any). */
    public long[] getDataObjectHandles(long session, boolean isPrivate, String label, String application) throws UserFatalException {
        return findObjects(session, CKO_DATA, isPrivate, label, null, application);
    }

    /** The handle of the data object with the label, or 0. */
    public long getByteArrayHandle(long session, boolean isPrivate, String label) throws UserFatalException {
        // Strings and byte arrays are both stored as data objects, so this finds the same objects
        // as getStringHandle.
        return getStringHandle(session, isPrivate, label);
    }

    /**
     * The handle of the certificate object with the label and identifier (either may be null for
     * any), or 0.
     */
    public long getCertificateHandle(long session, boolean isPrivate, String label, byte[] id) throws UserFatalException {
        return first(findObjects(session, CKO_CERTIFICATE, isPrivate, label, id));
    }

    /** The handles of the certificate objects with the label. */
    public long[] getCertificateHandles(long session, boolean isPrivate, String label) throws UserFatalException {
        return findObjects(session, CKO_CERTIFICATE, isPrivate, label, null);
    }

    /** The handles of the private keys with the label (null for all). */
    public long[] getPrivateKeyHandles(long session, String label) throws UserFatalException {
        // Private keys are always searched with CKA_PRIVATE true, so a public private-key object
        // is not found.
        return findObjects(session, CKO_PRIVATE_KEY, true, label, null);
    }

    /**
     * Adds an X.509 certificate object and returns its handle.
     */
    public long createCertificateObject(long session, boolean isPrivate, String label, byte[] id, byte[] subject, byte[] encoded) throws UserFatalException {
        List<CK_ATTRIBUTE> attributes = new ArrayList<CK_ATTRIBUTE>();
        attributes.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE));
        // Certificate type 0 is CKC_X_509.
        attributes.add(new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, 0L));
        attributes.add(new CK_ATTRIBUTE(CKA_TOKEN, true));
        attributes.add(new CK_ATTRIBUTE(CKA_PRIVATE, isPrivate));
        attributes.add(new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()));
        if (id != null) {
            attributes.add(new CK_ATTRIBUTE(CKA_ID, id));
        }
        attributes.add(new CK_ATTRIBUTE(CKA_SUBJECT, subject));
        attributes.add(new CK_ATTRIBUTE(CKA_VALUE, encoded));
        return createObject(session, attributes.toArray(new CK_ATTRIBUTE[attributes.size()]));
    }

    /**
     * Adds an RSA private key object (sensitive, not extractable) and returns its handle.
     */
    public long createRSAPrivateKeyObject(long session, String label, byte[] id, RSAPrivateCrtKey key, boolean sign, boolean decrypt) throws UserFatalException {
        // All CRT components are passed. CKA_UNWRAP follows the decrypt flag.
        return createObject(session, new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
            new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
            new CK_ATTRIBUTE(CKA_TOKEN, true),
            new CK_ATTRIBUTE(CKA_PRIVATE, true),
            new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()),
            new CK_ATTRIBUTE(CKA_ID, id),
            new CK_ATTRIBUTE(CKA_SENSITIVE, true),
            new CK_ATTRIBUTE(CKA_EXTRACTABLE, false),
            new CK_ATTRIBUTE(CKA_SIGN, sign),
            new CK_ATTRIBUTE(CKA_DECRYPT, decrypt),
            new CK_ATTRIBUTE(CKA_UNWRAP, decrypt),
            new CK_ATTRIBUTE(CKA_MODULUS, key.getModulus()),
            new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, key.getPublicExponent()),
            new CK_ATTRIBUTE(CKA_PRIVATE_EXPONENT, key.getPrivateExponent()),
            new CK_ATTRIBUTE(CKA_PRIME_1, key.getPrimeP()),
            new CK_ATTRIBUTE(CKA_PRIME_2, key.getPrimeQ()),
            new CK_ATTRIBUTE(CKA_EXPONENT_1, key.getPrimeExponentP()),
            new CK_ATTRIBUTE(CKA_EXPONENT_2, key.getPrimeExponentQ()),
            new CK_ATTRIBUTE(CKA_COEFFICIENT, key.getCrtCoefficient()) });
    }

    /**
     * Generates an RSA key pair (public exponent 65537) on the token: a session public key and a
     * private token key (sensitive, not extractable) with the label. Returns their handles,
     * {public, private}.
     */
    public long[] generateRSAKeyPair(long session, int bits, String label) throws UserFatalException {
        // CKA_TOKEN false makes the public key a session object, which goes away when its session
        // closes.
        CK_ATTRIBUTE[] publicKey = {
            new CK_ATTRIBUTE(CKA_TOKEN, false),
            new CK_ATTRIBUTE(CKA_MODULUS_BITS, (long) bits),
            new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, BigInteger.valueOf(65537L)),
            new CK_ATTRIBUTE(CKA_VERIFY, true),
            new CK_ATTRIBUTE(CKA_ENCRYPT, true) };
        CK_ATTRIBUTE[] privateKey = {
            new CK_ATTRIBUTE(CKA_TOKEN, true),
            new CK_ATTRIBUTE(CKA_PRIVATE, true),
            new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()),
            new CK_ATTRIBUTE(CKA_SENSITIVE, true),
            new CK_ATTRIBUTE(CKA_EXTRACTABLE, false),
            new CK_ATTRIBUTE(CKA_SIGN, true),
            new CK_ATTRIBUTE(CKA_DECRYPT, true),
            new CK_ATTRIBUTE(CKA_UNWRAP, true) };
        try {
            // Mechanism 0 is CKM_RSA_PKCS_KEY_PAIR_GEN.
            return pkcs11.C_GenerateKeyPair(session, new CK_MECHANISM(0L), publicKey, privateKey);
        } catch (PKCS11Exception e) {
            throw error("C_GenerateKeyPair", e);
        }
    }

    public byte[] getRSAPublicExponent(long session, long handle) throws UserFatalException {
        return getBytes(session, handle, CKA_PUBLIC_EXPONENT);
    }

    /** The CKA_VALUE of an object (a data object's value, a certificate's encoding). */
    public byte[] getValue(long session, long handle) throws UserFatalException {
        return getBytes(session, handle, CKA_VALUE);
    }

    /** The CKA_ID of an object, or null. */
    public byte[] getId(long session, long handle) throws UserFatalException {
        return getBytes(session, handle, CKA_ID);
    }

    public void setId(long session, long handle, byte[] id) throws UserFatalException {
        setAttribute(session, handle, new CK_ATTRIBUTE(CKA_ID, id));
    }

    public void setNewLabel(long session, long handle, String label) throws UserFatalException {
        setAttribute(session, handle, new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()));
    }

    public void destroyObject(long session, long handle) throws UserFatalException {
        try {
            pkcs11.C_DestroyObject(session, handle);
        } catch (PKCS11Exception e) {
            throw error("C_DestroyObject", e);
        }
    }

    public byte[] getRSAPrivateKeyModulus(long session, long handle) throws UserFatalException {
        return getBytes(session, handle, CKA_MODULUS);
    }

    public DSAParams getDSAParams(long session, long handle) throws UserFatalException {
        // The attributes are unsigned big-endian integers. Signum 1 keeps a value with its top bit
        // set from turning negative.
        return new DSAParameterSpec(new BigInteger(1, getBytes(session, handle, CKA_PRIME)),
                new BigInteger(1, getBytes(session, handle, CKA_SUBPRIME)), new BigInteger(1, getBytes(session, handle, CKA_BASE)));
    }

    /**
     * The domain parameters of an EC key: its CKA_EC_PARAMS (the DER of a named curve's object
     * identifier or of explicit parameters) read by the JDK's EC parameters.
     */
    public ECParameterSpec getECDomainParams(long session, long handle) throws UserFatalException {
        byte[] encoded = getBytes(session, handle, CKA_EC_PARAMS);
        try {
            // The SunEC provider is named explicitly. A missing provider and unsupported
            // parameters both end in the UserFatalException.
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC", "SunEC");
            params.init(encoded);
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            throw new UserFatalException("The EC domain parameters of the key are not supported", e);
        }
    }

    /** The CKA_KEY_TYPE of a key (a CKK_ value). */
    public int getKeyType(long session, long handle) throws UserFatalException {
        return (int) getLong(session, handle, CKA_KEY_TYPE);
    }

    /** The CKA_VALUE_LEN of a secret key, in bytes. */
    public int getSecretKeyLength(long session, long handle) throws UserFatalException {
        return (int) getLong(session, handle, CKA_VALUE_LEN);
    }

    // ------------------------------------------------------------------------------ operations

    public void signInit(long session, long mechanism, long hKey) throws UserFatalException {
        try {
            pkcs11.C_SignInit(session, new CK_MECHANISM(mechanism), hKey);
        } catch (PKCS11Exception e) {
            throw error("C_SignInit", e);
        }
    }

    /**
     * Starts an RSA-PSS signature: the hash mechanism (CKM_SHA_1, CKM_SHA256, ...), the MGF1 hash
     * (CKG_MGF1_SHA1, ...) and the salt length in bytes.
     */
    public void SignInitWithRSAPSSParameters(long session, long mechanism, long hKey, long hashMechanism, long mgf, int saltLength) throws UserFatalException {
        String hash = PSS_HASHES.get(Long.valueOf(hashMechanism));
        // The index is the CKG_MGF1_ value, 1 to 5; for example 2 gives "SHA-256". 0 and values
        // outside the table give null.
        String mgfHash = mgf > 0 && mgf < MGF1_HASHES.length ? MGF1_HASHES[(int) mgf] : null;
        if (hash == null || mgfHash == null) {
            // Rejected locally with the message PKCS#11 would use for bad mechanism parameters.
            throw new UserFatalException("C_SignInit: CKR_MECHANISM_PARAM_INVALID");
        }
        CK_MECHANISM m = new CK_MECHANISM(mechanism);
        // The salt length is in bytes and is passed as given.
        m.setParameter(new CK_RSA_PKCS_PSS_PARAMS(hash, "MGF1", mgfHash, saltLength));
        try {
            pkcs11.C_SignInit(session, m, hKey);
        } catch (PKCS11Exception e) {
            throw error("C_SignInit", e);
        } finally {
            // Runs whether or not C_SignInit succeeded, so the mechanism's native handle is always
            // released.
            m.freeHandle();
        }
    }

    public byte[] sign(long session, byte[] data) throws UserFatalException {
        try {
            return pkcs11.C_Sign(session, data);
        } catch (PKCS11Exception e) {
            throw error("C_Sign", e);
        }
    }

    public void decryptInit(long session, long mechanism, long hKey) throws UserFatalException {
        decryptInit(session, mechanism, null, hKey);
    }

    /** Starts a decryption; iv is the mechanism's parameter (an IV), or null. */
    public void decryptInit(long session, long mechanism, byte[] iv, long hKey) throws UserFatalException {
        try {
            // A null iv gives a mechanism without a parameter.
            pkcs11.C_DecryptInit(session, iv == null ? new CK_MECHANISM(mechanism) : new CK_MECHANISM(mechanism, iv), hKey);
        } catch (PKCS11Exception e) {
            throw error("C_DecryptInit", e);
        }
    }

    public byte[] decrypt(long session, byte[] data) throws UserFatalException {
        try {
            // The output buffer is 64 bytes larger than the input and is not enlarged here. trim
            // keeps the n bytes written.
            byte[] out = new byte[data.length + 64];
            int n = pkcs11.C_Decrypt(session, 0L, data, 0, data.length, 0L, out, 0, out.length);
            return trim(out, n);
        } catch (PKCS11Exception e) {
            throw error("C_Decrypt", e);
        }
    }

    /** Starts an encryption; iv is the mechanism's parameter (an IV), or null. */
    public void encryptInit(long session, long mechanism, byte[] iv, long hKey) throws UserFatalException {
        try {
            pkcs11.C_EncryptInit(session, iv == null ? new CK_MECHANISM(mechanism) : new CK_MECHANISM(mechanism, iv), hKey);
        } catch (PKCS11Exception e) {
            throw error("C_EncryptInit", e);
        }
    }

    public byte[] encrypt(long session, byte[] data) throws UserFatalException {
        try {
            byte[] out = new byte[data.length + 64];
            while (true) {
                try {
                    // On CKR_BUFFER_TOO_SMALL the buffer doubles and the call repeats. For
                    // example, 100 input bytes try 164, then 328, then 656 bytes. Any other error
                    // ends the loop.
                    int n = pkcs11.C_Encrypt(session, 0L, data, 0, data.length, 0L, out, 0, out.length);
                    return trim(out, n);
                } catch (PKCS11Exception e) {
                    if (e.getErrorCode() != CKR_BUFFER_TOO_SMALL) {
                        throw e;
                    }
                    out = new byte[out.length * 2];
                }
            }
        } catch (PKCS11Exception e) {
            throw error("C_Encrypt", e);
        }
    }

    // ------------------------------------------------------------------------------ privates

    private long createObject(long session, CK_ATTRIBUTE[] template) throws UserFatalException {
        try {
            return pkcs11.C_CreateObject(session, template);
        } catch (PKCS11Exception e) {
            throw error("C_CreateObject", e);
        }
    }

    private void setAttribute(long session, long handle, CK_ATTRIBUTE attribute) throws UserFatalException {
        try {
            pkcs11.C_SetAttributeValue(session, handle, new CK_ATTRIBUTE[] { attribute });
        } catch (PKCS11Exception e) {
            throw error("C_SetAttributeValue", e);
        }
    }

    private long[] findObjects(long session, long objectClass, boolean isPrivate, String label, byte[] id) throws UserFatalException {
        return findObjects(session, objectClass, isPrivate, label, id, null);
    }

    private long[] findObjects(long session, long objectClass, boolean isPrivate, String label, byte[] id, String application) throws UserFatalException {
        List<CK_ATTRIBUTE> template = new ArrayList<CK_ATTRIBUTE>();
        template.add(new CK_ATTRIBUTE(CKA_CLASS, objectClass));
        // CKA_TOKEN and CKA_PRIVATE are always in the template, so private and public objects are
        // searched separately and only token objects match.
        template.add(new CK_ATTRIBUTE(CKA_TOKEN, true));
        template.add(new CK_ATTRIBUTE(CKA_PRIVATE, isPrivate));
        if (label != null) {
            template.add(new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()));
        }
        if (id != null) {
            template.add(new CK_ATTRIBUTE(CKA_ID, id));
        }
        if (application != null) {
            template.add(new CK_ATTRIBUTE(CKA_APPLICATION, application.toCharArray()));
        }
        try {
            pkcs11.C_FindObjectsInit(session, template.toArray(new CK_ATTRIBUTE[template.size()]));
            try {
                List<long[]> parts = new ArrayList<long[]>();
                int total = 0;
                // Handles come in batches of up to 64 until an empty batch. For example, 130
                // objects arrive as 64, 64 and 2, then 0, for a total of 130.
                for (long[] part = pkcs11.C_FindObjects(session, 64); part.length > 0; part = pkcs11.C_FindObjects(session, 64)) {
                    parts.add(part);
                    total += part.length;
                }
                long[] handles = new long[total];
                int i = 0;
                for (long[] part : parts) {
                    System.arraycopy(part, 0, handles, i, part.length);
                    i += part.length;
                }
                return handles;
            } finally {
                // Ends the search even after an error, so the session can start another search.
                pkcs11.C_FindObjectsFinal(session);
            }
        } catch (PKCS11Exception e) {
            throw error("C_FindObjects", e);
        }
    }

    private byte[] getBytes(long session, long handle, long type) throws UserFatalException {
        try {
            CK_ATTRIBUTE[] a = { new CK_ATTRIBUTE(type) };
            pkcs11.C_GetAttributeValue(session, handle, a);
            // An attribute the library returns without a value gives null.
            return a[0].pValue == null ? null : a[0].getByteArray();
        } catch (PKCS11Exception e) {
            throw error("C_GetAttributeValue", e);
        }
    }

    private long getLong(long session, long handle, long type) throws UserFatalException {
        try {
            CK_ATTRIBUTE[] a = { new CK_ATTRIBUTE(type) };
            pkcs11.C_GetAttributeValue(session, handle, a);
            return a[0].getLong();
        } catch (PKCS11Exception e) {
            throw error("C_GetAttributeValue", e);
        }
    }

    private static long first(long[] handles) {
        return handles.length == 0 ? 0L : handles[0];
    }

    private static byte[] trim(byte[] b, int n) {
        byte[] r = new byte[n];
        System.arraycopy(b, 0, r, 0, n);
        // The oversized buffer is zeroed so the output bytes remain only in the returned copy.
        java.util.Arrays.fill(b, (byte) 0);
        return r;
    }

    private static byte[] utf8(char[] pin) {
        // A null PIN stays null, which a protected authentication path needs.
        return pin == null ? null : new String(pin).getBytes(StandardCharsets.UTF_8);
    }

    private static void check(String function, long rv) throws UserFatalException {
        if (rv != 0L) {
            // The native functions return a CK_RV, and 0 is CKR_OK. Other values are wrapped so
            // their message names the error as the JDK wrapper's messages do.
            throw error(function, new PKCS11Exception(rv, null));
        }
    }

    private static UserFatalException error(String function, PKCS11Exception e) {
        return new UserFatalException(function + ": " + e.getMessage(), e);
    }

    /** Calls one of an info object's private setters, which the PKCS#11 data fills. */
    private static void call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            // Setters match by name and parameter count only, and the first match is used. invoke
            // unboxes the Integer arguments.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(target, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot fill " + target.getClass().getName() + "." + name, e);
                }
            }
        }
        throw new IllegalStateException("No " + name + " in " + target.getClass().getName());
    }

    /** Sets one of an info object's private fields, which the PKCS#11 data fills. */
    private static void set(Object target, String name, Object value) {
        try {
            // Only fields declared by the info class itself are found, not inherited ones.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot fill " + target.getClass().getName() + "." + name, e);
        }
    }

    /**
     * These return the PKCS#11 CK_RV, which is checked by check.
     */
    private static native long nativeInitToken(String libraryPath, long slotID, byte[] soPin, byte[] label);

    private static native long nativeInitPIN(String libraryPath, long session, byte[] pin);

    private static native long nativeSetPIN(String libraryPath, long session, byte[] oldPin, byte[] newPin);
}
