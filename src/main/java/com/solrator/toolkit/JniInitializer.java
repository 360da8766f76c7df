package com.solrator.toolkit;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

/**
 *  Used to load the necessary toolkit native code libraries.
 */
public class JniInitializer {
    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.JniInitializer", "JniInitializer");

    /**
     * Each flag marks its library as loaded so the initializers become no-ops on later calls; the
     * flags are not synchronized.
     */
    private static boolean serverLoginInitialized = false;
    private final static String ualjni32LibraryName = "ualjni_32";
    private final static String ualjni64LibraryName = "ualjni_64";

    private static boolean pkcs11Initialized = false;
    private final static String pkcs11_32LibraryName = "JNIPKCS11_32";
    private final static String pkcs11_64LibraryName = "JNIPKCS11_64";

    private static boolean singleLoginInitialized = false;
    private final static String singleLoginLibraryName = "JNIELI";

    private static boolean capiInitialized = false;
    private final static String capi32LibraryName = "JNICAPI_32";
    private final static String capi64LibraryName = "JNICAPI_64";

    /**
     * Initialize the CAPI.
     * @see #isCapiInitialized
     * @see #initializeCapi
     * @throws UnsatisfiedLinkError If the CAPI cannot be initialized.
     */
    public static void initializeCapi()
    throws UnsatisfiedLinkError
    {
        if (false == capiInitialized) {
            try {
                // The 32-bit library is tried first and the 64-bit one only after it fails, so a
                // host with both installed always gets the 32-bit one.
                System.loadLibrary(capi32LibraryName);
                traceLog.trace(capi32LibraryName + " native library loaded successfully", TraceLevel.FINEST);
            }
            catch (Throwable throwable) {
                traceLog.trace("Could not load " + capi32LibraryName + ": " +  throwable.getMessage(), TraceLevel.FINEST);

                // try 64-bit version
                try {
                    System.loadLibrary(capi64LibraryName);
                }
                catch (Throwable t) {
                    UnsatisfiedLinkError unsatisfiedLinkError = new UnsatisfiedLinkError("Could not load JNICAPI:  make sure the appropriate 32-bit or 64-bit native library is installed");
                    // The chain links the final error to the 64-bit failure and that to the 32-bit
                    // failure, so both causes appear in the stack trace.
                    t.initCause(throwable);
                    unsatisfiedLinkError.initCause(t);
                    throw unsatisfiedLinkError;
                }
                traceLog.trace(capi64LibraryName + " native library loaded successfully", TraceLevel.FINEST);
            }
            // The flag is set only after a load succeeds, so a failed call can be retried.
            capiInitialized = true;
        }
    }

    /**
     * Initialize the CAPI.
     * @param capiLibraryPath - path of the CAPI native library
     * @see #isCapiInitialized
     * @see #initializeCapi
     * @throws UnsatisfiedLinkError If the CAPI cannot be initialized.
     */
    public static void initializeCapi(java.lang.String capiLibraryPath)
    throws UnsatisfiedLinkError
    {
        // If a library is already loaded by either overload, the given path is ignored.
        if (false == capiInitialized) {
            // System.load needs an absolute path; if it throws, the flag stays false and nothing
            // is traced.
            System.load(capiLibraryPath);
            capiInitialized = true;
            traceLog.trace(capiLibraryPath + " native library loaded successfully", TraceLevel.FINEST);
        }
    }

    /**
     * Check if the CAPI is initialized.
     * @return True if the CAPI library has been loaded.
     */
    public static boolean isCapiInitialized()
    {
        return capiInitialized;
    }

    /**
     * Initialize the PKCS#11.
     * @see #isPkcs11Initialized
     * @see #initializePkcs11
     * @throws UnsatisfiedLinkError If the PKCS#11 cannot be initialized.
     */
    public static void initializePkcs11()
    throws UnsatisfiedLinkError
    {
        // Same 32-bit then 64-bit fallback as initializeCapi, for the PKCS#11 library.
        if (false == pkcs11Initialized) {
            try {
                System.loadLibrary(pkcs11_32LibraryName);
                traceLog.trace(pkcs11_32LibraryName + " native library loaded successfully", TraceLevel.FINEST);
            }
            catch (Throwable throwable) {
                traceLog.trace("Could not load " + pkcs11_32LibraryName + ": " +  throwable.getMessage(), TraceLevel.FINEST);

                // try 64-bit version
                try {
                    System.loadLibrary(pkcs11_64LibraryName);
                }
                catch (Throwable t) {
                    UnsatisfiedLinkError unsatisfiedLinkError = new UnsatisfiedLinkError("Could not load JNIPKCS11:  make sure the appropriate 32-bit or 64-bit native library is installed");
                    t.initCause(throwable);
                    unsatisfiedLinkError.initCause(t);
                    throw unsatisfiedLinkError;
                }
                traceLog.trace(pkcs11_64LibraryName + " native library loaded successfully", TraceLevel.FINEST);
            }
            pkcs11Initialized = true;
        }
    }

    /**
     * Initialize the PKCS#11.
     * @see #isPkcs11Initialized
     * @param pkcs11LibraryPath - path of the PKCS#11 native library
     * @throws UnsatisfiedLinkError If the PKCS#11 cannot be initialized.
     */
    public static void initializePkcs11(java.lang.String pkcs11LibraryPath)
    throws UnsatisfiedLinkError
    {
        // Once PKCS#11 is loaded by either overload, later paths are ignored.
        if (false == pkcs11Initialized) {
            System.load(pkcs11LibraryPath);
            pkcs11Initialized = true;
            traceLog.trace(pkcs11LibraryPath + " native library loaded successfully", TraceLevel.FINEST);
        }
    }

    /**
     * Check if the PKCS#11 is initialized.
     * @return True if the PKCS#11 library has been loaded.
     */
    public static boolean isPkcs11Initialized()
    {
        return pkcs11Initialized;
    }

    /**
     * Initialize the Server Login.
     * @see #isServerLoginInitialized
     * @see #initializeServerLogin
     * @throws UnsatisfiedLinkError If the Server Login cannot be initialized.
     */
    public static void initializeServerLogin()
    throws UnsatisfiedLinkError
    {
        // Same 32-bit then 64-bit fallback as initializeCapi, for the server login library.
        if (false == serverLoginInitialized) {
            try {
                System.loadLibrary(ualjni32LibraryName);
                traceLog.trace(ualjni32LibraryName + " native library loaded successfully", TraceLevel.FINEST);
            }
            catch (Throwable throwable) {
                traceLog.trace("Could not load " + ualjni32LibraryName + ": " +  throwable.getMessage(), TraceLevel.FINEST);

                // try 64-bit version
                try {
                    System.loadLibrary(ualjni64LibraryName);
                }
                catch (Throwable t) {
                    UnsatisfiedLinkError unsatisfiedLinkError = new UnsatisfiedLinkError("Could not load ualjni:  make sure the appropriate 32-bit or 64-bit native library is installed");
                    t.initCause(throwable);
                    unsatisfiedLinkError.initCause(t);
                    throw unsatisfiedLinkError;
                }
                traceLog.trace(ualjni64LibraryName + " native library loaded successfully", TraceLevel.FINEST);
            }
            serverLoginInitialized = true;
        }
    }

    /**
     * Initialize the Server Login.
     * @param serverLoginLibraryPath - ualjni library path
     * @see #isServerLoginInitialized
     * @see #initializeServerLogin
     * @throws UnsatisfiedLinkError If the Server Login cannot be initialized.
     */
    public static void initializeServerLogin(java.lang.String serverLoginLibraryPath)
    throws UnsatisfiedLinkError
    {
        // Once server login is loaded by either overload, later paths are ignored.
        if (false == serverLoginInitialized) {
            System.load(serverLoginLibraryPath);
            serverLoginInitialized = true;
            traceLog.trace(serverLoginLibraryPath + " native library loaded successfully", TraceLevel.FINEST);
        }
    }

    /**
     * Check if the Server Login is initialized.
     * @return True if the Server Login is initialized.
     */
    public static boolean isServerLoginInitialized()
    {
        return serverLoginInitialized;
    }

    /**
     * Initialize the Single Login.
     * @see #isSingleLoginInitialized
     * @see #initializeSingleLogin
     * @throws UnsatisfiedLinkError If the Single Login cannot be initialized.
     */
    public static void initializeSingleLogin()
    throws UnsatisfiedLinkError
    {
        if (false == singleLoginInitialized) {
            // This library has one name with no 64-bit fallback; a load failure propagates
            // directly and leaves the flag false.
            System.loadLibrary(singleLoginLibraryName);
            singleLoginInitialized = true;
            traceLog.trace(singleLoginLibraryName + " native library loaded successfully", TraceLevel.FINEST);
        }
    }

    /**
     * Initialize the Single Login.
     * @param singleLoginPath - path of the Single Login native library
     * @see #isSingleLoginInitialized
     * @see #initializeSingleLogin
     * @throws UnsatisfiedLinkError If the Single Login cannot be initialized.
     */
    public static void initializeSingleLogin(java.lang.String singleLoginPath)
    throws UnsatisfiedLinkError
    {
        // Once single login is loaded by either overload, later paths are ignored.
        if (false == singleLoginInitialized) {
            System.load(singleLoginPath);
            singleLoginInitialized = true;
            traceLog.trace(singleLoginPath + " native library loaded successfully", TraceLevel.FINEST);
        }
    }

    /**
     * Check if the Single Login is initialized.
     * @return True if the Single Login is initialized.
     */
    public static boolean isSingleLoginInitialized()
    {
        return singleLoginInitialized;
    }

    /**
     * Only static members exist, so no instances are created.
     */
    private JniInitializer() {}
}
