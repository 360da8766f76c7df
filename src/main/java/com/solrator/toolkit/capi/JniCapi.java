/*
 * Bridges Java callers to the Windows CryptoAPI through private native methods. Each package-level
 * static method checks CapiPermission, writes a FINEST trace of its arguments when that level is
 * on, then calls its native counterpart and wraps any returned handle in a CryptProvider,
 * CryptKey, CryptHash, CertStore, CertContext or CertChainContext. Loading the class builds the
 * shared trace log and makes sure native CAPI initialization has run before any method can be
 * reached. A provider context from acquireContext feeds key, hash, random and parameter calls,
 * while stores from the open methods feed certificate enumeration, lookup and chain building, and
 * each resource has a matching release, destroy, free or close call. Enumerations repeat a native
 * call until ERROR_NO_MORE_ITEMS, CRYPT_E_NOT_FOUND or a zero handle, and the certificate walkers
 * clear the previous context's handle because the native side takes it over.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.permissions.CapiPermission;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract with a private constructor and only static members, so it is never instantiated. It is
 * package-private, so only classes in this package can reach the native layer through it.
 */
abstract class JniCapi {
    /**
     * Shared by every method for tracing. Each use is guarded by isFinestTraceEnabled, so the
     * argument text, including Base64 dumps of whole buffers, is only built when FINEST tracing is
     * on.
     */
    static final TraceLog traceLog;

    static {
        try {
            traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.capi", "MSCAPI");
            // The guard skips initialization when another path has already done it. Because this
            // runs in the static block, the native library is ready before the first static method
            // of this class can run.
            if (!JniInitializer.isCapiInitialized()) {
                JniInitializer.initializeCapi();
            }
        } catch (SecurityException e) {
            // Rethrown unchanged. A SecurityException leaving a static initializer fails class
            // initialization; the JVM wraps it in ExceptionInInitializerError, and any later use
            // of the class then fails with NoClassDefFoundError.
            throw e;
        }
    }

    /**
     * Never called. Together with the abstract modifier, it keeps the class from being
     * instantiated or subclassed outside its own body.
     */
    private JniCapi() {
    }

    /*
        Checks to ensure appropriate CapiPermission was granted
     */
    private static void checkCapiPermission() throws SecurityException {
        try {
            // With no security manager installed, the check is skipped and every caller passes.
            SecurityManager sm = System.getSecurityManager();
            try {
                if (sm != null) {
                    // A denial from checkPermission is rethrown by the inner catch and caught by
                    // the outer one. Callers therefore always see a new SecurityException with the
                    // message below and the original denial as its cause.
                    sm.checkPermission(new CapiPermission());
                }
            } catch (SecurityException e) {
                throw e;
            }
        } catch (SecurityException e) {
            throw new SecurityException("CapiPermission is required", e);
        }
    }

    /*
        Acquires a context for a specific keyset. It can be a user defined keyset or the default keyset.
        Returns: the new CryptProvider, or null if no handle was returned.
     */
    static CryptProvider acquireContext(String containerName, String providerName, ProviderType providerType, int flags) throws CapiException {
        // The permission check comes first, before any tracing or native work, as it does in every
        // entry point of this class.
        checkCapiPermission();
        // The null checks in this block only protect the trace text. The native call below still
        // dereferences providerType.
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptAcquireContext: ");
            callDetails.append("[Container=" + ((containerName == null) ? "null" : containerName) + "]");
            callDetails.append("[Provider=" + ((providerName == null) ? "null" : providerName) + "]");
            callDetails.append("[ProviderType=" + ((providerType == null) ? "null" : providerType.getValue()) + "]");
            callDetails.append("[Flags=" + flags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        // providerType must be non-null here. A zero handle means no context was returned, and
        // that case leads to the null result in the else branch.
        long crtHandle = nativeCryptAcquireContext(containerName, providerName, providerType.getValue(), flags);

        /*
        Only populate the provider if a handle was returned.
         */
        if (crtHandle != 0) {
            CryptProvider crtProvider = new CryptProvider(crtHandle);
            // The type is recorded from the argument rather than queried from the provider, so the
            // ProviderInfo reports exactly what the caller asked for.
            ProviderInfo providerInfo = new ProviderInfo();
            providerInfo.setProviderType(providerType);

            // Each optional attribute below is filled in its own try block. A CapiException from
            // one query leaves only that attribute unset and never aborts the acquire, so the
            // handle is still returned to the caller.
            try /* Set container name */ {
                // A non-empty name from the caller is kept as is. A null or empty name, which
                // selects the default keyset, makes the code ask the provider for PP_CONTAINER
                // instead.
                if (containerName != null && containerName.length() != 0) {
                    crtProvider.setContainerName(containerName);
                } else {
                    byte[] bContKeySetName = getProvParam(crtProvider, ProviderParam.PP_CONTAINER, 0);
                    // The last byte of the returned data, the string's terminating zero, is
                    // dropped. For example, 6 returned bytes yield a 5-character name, and an
                    // empty array yields an empty string rather than a negative-length error.
                    String strContKeySetName = ((bContKeySetName.length > 0) ? new String(bContKeySetName, 0, bContKeySetName.length - 1) : "");
                    crtProvider.setContainerName(strContKeySetName);
                }
            } catch (CapiException e) {
            }

            try /* Set providerName */ {
                if (providerName != null && providerName.length() != 0) {
                    providerInfo.setProviderName(providerName);
                } else {
                    // Without a name from the caller, the provider's own PP_NAME is read. The
                    // whole array is decoded with the platform default charset.
                    byte[] bProvName = getProvParam(crtProvider, ProviderParam.PP_NAME, 0);
                    providerInfo.setProviderName(new String(bProvName));
                }
            } catch (CapiException e) {
            }
            // The info is attached before the remaining queries, so the traces written by
            // getProvParam for those queries can show the provider name.
            crtProvider.setProviderInfo(providerInfo);

            try /* Set hardwareRng */ {
                // CapiConstants.toInt decodes an int starting at byte offset 0 of the result. Any
                // nonzero value marks the provider as having a hardware RNG; a zero value or a
                // failed query leaves the flag at whatever CryptProvider starts with.
                int useHardwareRNG = CapiConstants.toInt(getProvParam(crtProvider, ProviderParam.PP_USE_HARDWARE_RNG, 0), 0);
                if (useHardwareRNG != 0) {
                    crtProvider.setHardwareRng(true);
                }
            } catch (CapiException e) {
            }
            try /* Set implimentationType */ {
                // The implementation type is decoded the same way from offset 0 and then mapped to
                // the enum through CryptImplType.fromValue.
                crtProvider.setImplementationType(CryptImplType.fromValue(CapiConstants.toInt(getProvParam(crtProvider, ProviderParam.PP_IMPTYPE, 0), 0)));
            } catch (CapiException e) {
            }
            return crtProvider;
        } else {
            return null;
        }
    }

    /*
        Small native method that just wraps the CryptAcquirecontext(...).
     */

    private static native long nativeCryptAcquireContext(String containerName, String providerName, int providerType, int flags) throws CapiException;

    /*
        Releases a context that is no longer needed
     */
    static void releaseContext(CryptProvider crtProvider) throws CapiException {
        // Only the native context is released. The CryptProvider object is not cleared or marked
        // here, so its handle reads as before after the call.
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            final StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptReleaseContext: ");
            callDetails.append("[CryptProvider=" + getProviderName2(crtProvider) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        nativeCryptReleaseContext(crtProvider.getHandle());
    }

    /*
        Small native method that just wraps the CryptReleaseContext(...).
     */
    private static native void nativeCryptReleaseContext(long crtProv) throws CapiException;

    /*
         Returns the provider type information at the given index.
         Returns: ProviderInfo struct populated with:
             - ProviderType:  intValue of ProviderType enum
             - ProviderName: the name returned by the native call
     */
    static ProviderInfo enumProviderTypes(int dwIndex) throws CapiException {
        checkCapiPermission();
        ProviderInfo providerInfo = new ProviderInfo();
        String strProvName = null;
        // A one-element array serves as an out parameter, since a Java method can return only one
        // value and the native side must hand back both the name and the numeric type.
        int[] pdwReserved = new int[1];
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptEnumProviderTypes: ");
            callDetails.append("[DwIndex=" + dwIndex + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        strProvName = nativeCryptEnumProviderTypes(dwIndex, pdwReserved);
        providerInfo.setProviderName(strProvName);
        // The raw type from slot 0 is turned into the enum here. dwIndex is passed as given, so
        // callers step through the entries by raising it from 0.
        providerInfo.setProviderType(ProviderType.intToProviderType(pdwReserved[0]));
        return providerInfo;
    }

    /*
        Native method that calls CryptEnumProviderTypes(...).
        Returns: a String representing the provider name and at the same time
            populates the first member of the pdwReserved argument with the provider type.
     */
    private static native String nativeCryptEnumProviderTypes(int dwIndex, int[] pdwReserved) throws CapiException;

    /*
         Returns the provider at the given index.
         Returns: ProviderInfo struct populated with:
             - ProviderType: <providerType> ex: PROV_RSA_FULL
             - ProviderName: <providerName>
     */
    static ProviderInfo enumProviders(int dwIndex) throws CapiException {
        checkCapiPermission();
        ProviderInfo providerInfo = new ProviderInfo();
        String strProvName = null;
        // Same out-parameter shape as enumProviderTypes. Only the native call differs, and it
        // lists individual providers rather than provider types.
        int[] pdwReserved = new int[1];
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptEnumProviders: ");
            callDetails.append("[Index=" + dwIndex + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        strProvName = nativeCryptEnumProviders(dwIndex, pdwReserved);
        providerInfo.setProviderName(strProvName);
        // The numeric type written by the native call is mapped to the enum exactly as in
        // enumProviderTypes.
        providerInfo.setProviderType(ProviderType.intToProviderType(pdwReserved[0]));
        return providerInfo;
    }

    /*
        Native method that calls CryptEnumProviders(...)
        Returns: a String representing the provider name and at the same time
            populates the first member of the pdwReserved argument with the provider type.
     */
    private static native String nativeCryptEnumProviders(int dwIndex, int[] pdwReserved) throws CapiException;

    /*
        Returns the name of the default provider for the specified provider type.
        Returns: ProviderInfo object populated with providerName and provider Type

     */
    static ProviderInfo getDefaultProvider(ProviderType providerType, int flags) throws CapiException {
        checkCapiPermission();
        ProviderInfo providerInfo = new ProviderInfo();
        String strProvName = null;

        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptGetDefaultProvider: ");
            callDetails.append("[ProviderType=" + ((providerType == null) ? "null" : providerType.getValue()) + "]");
            callDetails.append("[Flags=" + flags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // providerType must be non-null for the native call. Only the name comes from the
        // provider; the type stored below is the one the caller passed in.
        strProvName = nativeCryptGetDefaultProvider(providerType.getValue(), flags);
        providerInfo.setProviderName(strProvName);
        providerInfo.setProviderType(providerType);
        return providerInfo;
    }

    /*
        Small native Method that just wraps CryptGetDefaultProvider(...).
        Returns: String representing the provider name.
     */
    private static native String nativeCryptGetDefaultProvider(int providerType, int flags) throws CapiException;

    /*
        Returns the value of the given Provider Parameter (PP) as a byte array.
     */
    static byte[] getProvParam(CryptProvider prov, ProviderParam providerParam, int flags) throws CapiException {
        checkCapiPermission();

        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptGetProvParam: ");
            callDetails.append("[CryptProvider=" + getProviderName2(prov) + "]");
            callDetails.append("[ProviderParam=" + ((providerParam == null) ? "null" : providerParam.getValue()) + "]");
            callDetails.append("[Flags=" + flags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        // This variant of the native call sizes and allocates the result itself, so callers need
        // no buffer. prov and providerParam must be non-null, even though the trace above
        // tolerates null.
        return nativeCryptGetProvParam(prov.getHandle(), providerParam.getValue(), flags);
    }

    /*
        Wrapper for CryptGetProvParam(...) that allocates and returns the data.
    */
    private static native byte[] nativeCryptGetProvParam(long crtProv, int dwParam, int dwFlags) throws CapiException;

    /*
        Variant of the 1st Get native method where the size needed is already known
            and memory allocated for the pbData.
     */
    private static native int nativeCryptGetProvParam(long crtProv, int dwParam, byte[] pbData, int dwFlags) throws CapiException;

    /*
        Method used to obtain the size of data of CryptGetProvParam(...)
     */
    private static native int nativeCryptGetProvParamSize(long crtProv, int dwParam, int dwFlags) throws CapiException;

    /*
        Enumerates the algorithms supported by the provider.
        Returns:
            - If the call is successfull a List of ProviderAlgorithmInfo structs
        Exceptions:
            - CapiException if an issue occured when using the native CryptGetProvParam(...) wrapped method
     */
    static List<ProviderAlgorithmInfo> enumAlgorithms(CryptProvider crtProv) throws CapiException {
        // The permission is checked once for the whole enumeration, not once per native fetch.
        checkCapiPermission();
        List<ProviderAlgorithmInfo> providerAlgorithmInfoList = new LinkedList<ProviderAlgorithmInfo>();
        byte[] buffer;

        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptGetProvParam: ");
            callDetails.append("[CryptProvider=" + getProviderName2(crtProv) + "]");
            callDetails.append("[ProviderParam=" + ProviderParam.PP_ENUMALGS_EX.getValue() + "]");
            callDetails.append("[Flags=" + 1 + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        /*
                Gets the first algorithm in crtProvider registry
         */
        buffer = nativeCryptGetProvParam(crtProv.getHandle(), ProviderParam.PP_ENUMALGS_EX.getValue(), 1);

        /*
        Instantiate a ProviderAlgorithmInfo object with the byte array of a provider algorithm
        and add it to the list. Successive CryptGetProvParam(...)s (with flag=0) are called
        until there are no more items.
         */
        while (true) {
            // Runs before the next fetch, so each pass records the item obtained by the previous
            // call. The first pass records the result of the call above.
            providerAlgorithmInfoList.add(new ProviderAlgorithmInfo(buffer));
            try {
                if (traceLog.isFinestTraceEnabled()) {
                    StringBuffer callDetails = new StringBuffer();
                    callDetails.append("nativeCryptGetProvParam: ");
                    callDetails.append("[CryptProvider=" + ((crtProv == null) ? "null" : crtProv.getProviderInfo().getProviderName()) + "]");
                    callDetails.append("[ProviderParam=" + ProviderParam.PP_ENUMALGS_EX.getValue() + "]");
                    callDetails.append("[Data=" + ((buffer == null) ? "null" : Util.toASCIIString(Util.Base64Encode(buffer))) + "]");
                    callDetails.append("[Flags=" + 1 + "]");
                    traceLog.trace(callDetails, TraceLevel.FINEST);
                }
                // The buffer-filling variant writes the next item into buffer in place, and its
                // int result is not used. Flag 0 continues from the last item returned.
                nativeCryptGetProvParam(crtProv.getHandle(), ProviderParam.PP_ENUMALGS_EX.getValue(), buffer, 0);
            } catch (CapiException e) {
                // ERROR_NO_MORE_ITEMS is the normal way out. A provider with three algorithms
                // gives three list entries, and the fourth fetch raises this error. Any other
                // error propagates, and the partial list is lost.
                if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
                    break; /* No more algorithms to enumerate */
                } else {
                    throw e;
                }
            }
        }
        return providerAlgorithmInfoList;
    }

    /*
        Returns a list of the containers accessible by crtProvider.
        Returns: A List<String>: - If there is at least one container associated with crtProvider.
        - An empty List<String>: - If there isn't any container associated with crtProvider.
        Exceptions:
            - Thrown by nativeCryptGetProvParamSize(...) if an error occured.
            - Thrown by nativeCryptGetProvParam(...) if an error occured.
     */
    static List<String> enumContainers(CryptProvider provider) throws CapiException {
        checkCapiPermission();
        int maxContLength = 0;
        byte[] buffer = null;
        // A raw List is built here and returned as List<String>. Only Strings are ever added to
        // it.
        List containerList = new LinkedList<String>();
        // Starts at 1 to request the first container. After the first successful fetch it is set
        // to 0, so later calls continue the enumeration.
        int pdwFlags = 1;

        try /* To get the size of the byte array to be allocated */ {
            if (traceLog.isFinestTraceEnabled()) {
                StringBuffer callDetails = new StringBuffer();
                callDetails.append("nativeCryptGetProvParamSize: ");
                callDetails.append("[CryptProvider=" + getProviderName2(provider) + "]");
                callDetails.append("[ProviderParam=" + ProviderParam.PP_ENUMCONTAINERS.getValue() + "]");
                callDetails.append("[Flags=" + 1 + "]");
                traceLog.trace(callDetails, TraceLevel.FINEST);
            }
            // With flag 1, the size query reports the length needed for the longest container
            // name, so one buffer allocated below fits every entry.
            maxContLength = nativeCryptGetProvParamSize(provider.getHandle(), ProviderParam.PP_ENUMCONTAINERS.getValue(), 1);
        } catch (CapiException e) {
            // A provider without containers reports ERROR_NO_MORE_ITEMS at the size step already,
            // and that case yields an empty list instead of an error.
            if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
                return containerList; /* Return empty list */
            } else {
                throw e;
            }
        }
        // Allocated once and refilled by every fetch in the loop below.
        buffer = new byte[maxContLength];
        /* Obtain the first container, then the following ones */
        try {
            while (true) {
                if (traceLog.isFinestTraceEnabled()) {
                    StringBuffer callDetails = new StringBuffer();
                    callDetails.append("nativeCryptGetProvParam: ");
                    callDetails.append("[CryptProvider=" + ((provider == null) ? "null" : provider.getProviderInfo().getProviderName()) + "]");
                    callDetails.append("[ProviderParam=" + ProviderParam.PP_ENUMCONTAINERS.getValue() + "]");
                    callDetails.append("[Data=" + (buffer == null ? "null" : Util.toASCIIString(Util.Base64Encode(buffer))) + "]");
                    callDetails.append("[Flags=" + 1 + "]");
                    traceLog.trace(callDetails, TraceLevel.FINEST);
                }
                // The native call returns the number of bytes written, and only that many bytes
                // become the name. Bytes left over from a longer earlier name do not leak in: if
                // the buffer held 10 bytes and a return of 4 comes back, only the first 4 bytes
                // are used.
                int size = nativeCryptGetProvParam(provider.getHandle(), ProviderParam.PP_ENUMCONTAINERS.getValue(), buffer, pdwFlags);
                containerList.add(new String(buffer, 0, size));
                pdwFlags = 0;
            }
        } catch (CapiException e) {
            // The loop ends only through an exception. ERROR_NO_MORE_ITEMS returns the names
            // gathered so far; any other error propagates and discards them.
            if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
                return containerList; /* Return complete list of enumerated containers */
            } else {
                throw e;
            }
        }
    }

    /*
        Sets a parameter on a provider through CryptSetProvParam(...).
     */
    static void setProvParam(CryptProvider crtProvider, ProviderParam dwParam, byte[] pbData, int dwFlags) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptSetProvParam: ");
            callDetails.append("[CryptProvider=" + getProviderName2(crtProvider) + "]");
            callDetails.append("[ProviderParam=" + ((dwParam == null) ? "null" : dwParam.getValue()) + "]");
            callDetails.append("[DataLength=" + ((pbData == null) ? "null" : pbData.length) + " bytes]");
            callDetails.append("[Flags=" + dwFlags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        // pbData and dwFlags go to the native call unchanged. crtProvider and dwParam must be
        // non-null here, although the trace accepts null.
        nativeCryptSetProvParam(crtProvider.getHandle(), dwParam.getValue(), pbData, dwFlags);
    }

    private static native void nativeCryptSetProvParam(long crtProv, int dwParam, byte[] pbData, int dwFlags) throws CapiException;

    /*
        Generates a key of the given algorithm in the provider.
        Returns null if no key handle was returned.
     */
    static CryptKey generateKey(CryptProvider crtProv, KeyAlgorithms algorithm, int flags) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptGenKey: ");
            callDetails.append("[CryptProvider=" + getProviderName2(crtProv) + "]");
            // algorithm is dereferenced even inside the trace, so it must be non-null whenever
            // FINEST tracing is on, as well as for the native call below.
            callDetails.append("[KeyAlgorithms=" + algorithm.getValue() + "]");
            callDetails.append("[Flags=" + flags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // The algorithm value is passed as the second argument and the flags as the third,
        // matching the parameter order of the native declaration.
        long crtKeyCrt = nativeCryptGenKey(crtProv.getHandle(), algorithm.getValue(), flags);
        // The new CryptKey keeps a reference to crtProv along with the native handle. A zero
        // handle yields null instead of a key object.
        return (crtKeyCrt == 0) ? null : new CryptKey(crtProv, crtKeyCrt);
    }

    /**
     * The second parameter receives the algorithm value from generateKey, and the third receives
     * the caller's flags.
     */
    private static native long nativeCryptGenKey(long crtProv, int dwFlags, int dwFlags2) throws CapiException;

    /*
        Returns the user key for the keySpec specified for a specific crtProvider.
     */
    static CryptKey getUserKey(CryptProvider crtProv, KeySpec keySpec) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptGetUserKey: ");
            callDetails.append("[CryptProvider=" + getProviderName2(crtProv) + "]");
            callDetails.append("[KeySpec=" + ((keySpec == null) ? "null" : keySpec.getValue()) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // keySpec must be non-null, because its value selects which of the container's keys is
        // opened.
        long crtKeyCrt = nativeCryptGetUserKey(crtProv.getHandle(), keySpec.getValue());
        // Unlike generateKey, the returned handle is wrapped without checking it for zero.
        return new CryptKey(crtProv, crtKeyCrt);
    }

    private static native long nativeCryptGetUserKey(long crtProv, int dwKeySpec);

    /*
        Destroys the given key through CryptDestroyKey(...).
     */
    static void destroyKey(CryptKey crKeyHandle) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptDestroyKey: ");
            callDetails.append("[Crypt Key=" + ((crKeyHandle == null) ? "null" : crKeyHandle.getHandle()) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // Only the native key is destroyed. The CryptKey object is left unchanged, so its handle
        // still reads as before.
        nativeCryptDestroyKey(crKeyHandle.getHandle());
    }

    private static native void nativeCryptDestroyKey(long crtKeyCrt) throws CapiException;

    /*
        gets the specified key parameter for a key.
     */
    static byte[] getKeyParam(CryptKey crtKey, KeyParam dwParam) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptGetKeyParam: ");
            callDetails.append("[CryptKey=" + ((crtKey == null) ? "null" : crtKey.getHandle()) + "]");
            callDetails.append("[KeyParam=" + ((dwParam == null) ? "null" : dwParam.getValue()) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        // The native call allocates and returns the parameter bytes. No flags come from Java for
        // this query.
        return nativeCryptGetKeyParam(crtKey.getHandle(), dwParam.getValue());

    }

    private static native byte[] nativeCryptGetKeyParam(long crtKey, int dwParam) throws CapiException;

    /*
        Sets the specified key parameter for a key.
     */
    static void setKeyParam(CryptKey crtKey, KeyParam dwParam, byte[] pbData, int dwFlags) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptSetKeyParam: ");
            callDetails.append("[CryptKey=" + ((crtKey == null) ? "null" : crtKey.getHandle()) + "]");
            callDetails.append("[KeyParam=" + ((dwParam == null) ? "null" : dwParam.getValue()) + "]");
            callDetails.append("[DataLength=" + ((pbData == null) ? "null" : pbData.length) + " bytes]");
            callDetails.append("[Flags=" + dwFlags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        // pbData and dwFlags go to the native call as given. crtKey and dwParam must be non-null
        // here.
        nativeCryptSetKeyParam(crtKey.getHandle(), dwParam.getValue(), pbData, dwFlags);
    }

    private static native void nativeCryptSetKeyParam(long crtKey, int dwParam, byte[] pbData, int dwFlags) throws CapiException;

    /*
        Transfers a key from a key BLOb to a crtProv provider
        params:
            pbData -- byte array
            hKey -- optional key handle passed along with the blob
            dwFlags -- import flags
        Not allowed in FIPS mode.
     */
    static CryptKey importKey(CryptProvider crtProv, byte[] pbData, CryptKey hKey, int dwFlags) throws CapiException {
        // Stays 0 when no hKey is supplied, and 0 is what the native import receives as the key
        // handle in that case.
        long hKeyLng = 0;
        checkCapiPermission();
        // The FIPS check runs after the permission check and before any trace or native call, so
        // in FIPS mode nothing reaches the provider. The failure surfaces as a SecurityException,
        // not a CapiException.
        if (SecurityEngine.isInFIPSMode()) {
            throw new SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to MS-CAPI in plaintext format");
        }
        if (hKey != null) {
            hKeyLng = hKey.getHandle();
        }
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptImportKey: ");
            callDetails.append("[CryptProvider=" + getProviderName2(crtProv) + "]");
            callDetails.append("[DataLength=" + ((pbData == null) ? "null" : pbData.length) + " bytes]");
            callDetails.append("[CryptKey=" + ((hKey == null) ? "null" : hKey.getHandle()) + "]");
            callDetails.append("[Flags" + dwFlags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // The imported key is tied to crtProv and wrapped without a zero check on its handle.
        return new CryptKey(crtProv, nativeCryptImportKey(crtProv.getHandle(), pbData, hKeyLng, dwFlags));
    }

    private static native long nativeCryptImportKey(long crProvHandle, byte[] pbData, long hKey, int dwFlags) throws CapiException;

    /*
        Exports the key as a blob of the given type.
     */
    static byte[] exportKey(CryptKey crKeyHandle, int blobType, int flags) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptExportKey: ");
            callDetails.append("[CryptKey=" + ((crKeyHandle == null) ? "null" : crKeyHandle.getHandle()) + "]");
            callDetails.append("[Blob Type=" + blobType + "]");
            callDetails.append("[Flags=" + flags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // 0 is passed as the export-key handle, so no key is supplied to protect the blob.
        // blobType alone selects the blob format.
        return nativeCryptExportKey(crKeyHandle.getHandle(), 0, blobType, flags);
    }

    /**
     * expKeyHandle receives 0 from exportKey, the only caller shown.
     */
    private static native byte[] nativeCryptExportKey(long keyHandle, long expKeyHandle, int blobType, int flags) throws CapiException;

    /*
        Encrypts the given range of data with the key.
     */
    static byte[] encryptData(CryptKey key, CryptHash hash, boolean isFinal, int flags, byte[] data, int offset, int length) throws CapiException {
        checkCapiPermission();
        long hHashHandle = 0;
        // The hash is optional. Its handle, or 0 when none is given, is passed along so the native
        // call can hash the data while it is being encrypted.
        if (null != hash) {
            hHashHandle = hash.getHandle();
        }
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptDecrypt: ");
            callDetails.append("[CryptKey=" + ((key == null) ? "null" : key.getHandle()) + "]");
            callDetails.append("[CryptHash=" + hHashHandle + "]");
            callDetails.append("[Is Final=" + isFinal + "]");
            callDetails.append("[Flags=" + 0 + "]");
            callDetails.append("[DataLength=" + ((data == null) ? "null" : data.length) + " bytes]");
            callDetails.append("[Offset=" + offset + "]");
            callDetails.append("[Length=" + length + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // offset and length go to the native call as given, with no range check in Java. isFinal
        // marks the last block of a run of calls on the same key.
        return nativeCryptEncrypt(key.getHandle(), hHashHandle, isFinal, flags, data, offset, length);
    }

    private static native byte[] nativeCryptEncrypt(long key, long hash, boolean isFinal, int flags, byte[] data, int offset, int length) throws CapiException;

    /*
        Decrypts the given range of data with the key.
     */
    static byte[] decryptData(CryptKey key, CryptHash hashHandle, boolean final_, int flags, byte[] data, int offset, int length) throws CapiException {
        checkCapiPermission();
        long hHashHandle = 0;
        // Optional in the same way as in encryptData: 0 is passed when no hash is given.
        if (null != hashHandle) {
            hHashHandle = hashHandle.getHandle();
        }
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptDecrypt: ");
            callDetails.append("[CryptKey=" + ((key == null) ? "null" : key.getHandle()) + "]");
            callDetails.append("[Hash Handle=" + hHashHandle + "]");
            callDetails.append("[Is Final=" + final_ + "]");
            callDetails.append("[Flags=" + 0 + "]");
            callDetails.append("[Data=" + ((data == null) ? "null" : Util.toASCIIString(Util.Base64Encode(data))) + "]");
            callDetails.append("[Offset=" + offset + "]");
            callDetails.append("[Length=" + length + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // The native call returns the plaintext as a new array. The range is passed through
        // unchecked, as in encryptData.
        return nativeCryptDecrypt(key.getHandle(), hHashHandle, final_, flags, data, offset, length);
    }

    private static native byte[] nativeCryptDecrypt(long key, long hHash, boolean final_, int dwFlags, byte[] pbData, int dwOffset, int dwlength) throws CapiException;

    /*
        Fills the given range of buffer with random bytes from the provider.
     */
    static void generateRandom(CryptProvider crtProv, byte[] buffer, int offset, int length) throws CapiException {
        checkCapiPermission();
        // Rejects ranges outside buffer before any native work. With a 16-byte buffer, offset 10
        // and length 6 pass because 16 is not greater than 16, while length 8 fails because 18 is.
        if ((offset < 0) || (length < 0) || (offset + length > buffer.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Returning here also skips the trace and the native call, so crtProv is not dereferenced
        // for zero-length requests.
        if (0 == length) {
            /*
            no bytes are needed
             */
            return;
        }
        if (traceLog.isFinestTraceEnabled()) {
            final StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptGenRandom: ");
            callDetails.append("[CryptProvider=" + getProviderName2(crtProv) + "]");
            callDetails.append("[Buffer=" + ((buffer == null) ? "null" : Util.toASCIIString(Util.Base64Encode(buffer))) + "]");
            callDetails.append("[Offset=" + offset + "]");
            callDetails.append("[Length=" + length + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // The native call fills buffer in place, from offset for length bytes. Nothing is
        // returned.
        nativeCryptGenRandom(crtProv.getHandle(), buffer, offset, length);
    }

    private static native void nativeCryptGenRandom(long crProvHandle, byte[] pbData, int dwOffset, int dwLength) throws CapiException;

    /*
        Create a hash object
     */
    static CryptHash createHash(CryptProvider crtProv, HashAlgorithms algorithm, CryptKey hKeyCrt) throws CapiException {
        checkCapiPermission();
        long hKeyLng = 0;
        // hKeyCrt is optional. Without it, 0 is passed as the key handle for the new hash.
        if (null != hKeyCrt) {
            hKeyLng = hKeyCrt.getHandle();
        }
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptCreateHash: ");
            callDetails.append("[CryptProvider=" + getProviderName2(crtProv) + "]");
            callDetails.append("[HashAlgorithms=" + ((algorithm == null ? "null" : algorithm.getValue())) + "]");
            callDetails.append("[CryptKey=" + ((hKeyCrt == null) ? "null" : hKeyCrt.getHandle()) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);

        }

        // crtProv and algorithm must be non-null here, even though the trace above accepts a null
        // algorithm.
        long hashHandle = nativeCryptCreateHash(crtProv.getHandle(), algorithm.getValue(), hKeyLng);

        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptGetHashParam: ");
            callDetails.append("[Hash Handle=" + hashHandle + "]");
            callDetails.append("[Hash Parameter=" + HashParam.HP_HASHSIZE.getValue() + "]");
            callDetails.append("[Flags=" + 0 + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        /*
        maxOutputLen will be needed by the hash class to ensure that crpytData does not exceed the buffers length
         */
        byte[] maxOutputLen = nativeCryptGetHashParam(hashHandle, HashParam.HP_HASHSIZE.getValue(), 0);
        // The size is decoded as an int from byte offset 0 of the HP_HASHSIZE result. For a hash
        // with 20-byte output, the CryptHash is built with 20 as its maximum output length.
        return new CryptHash(hashHandle, crtProv, algorithm, CapiConstants.toInt(maxOutputLen, 0));
    }

    private static native long nativeCryptCreateHash(long crProvHandle, int algValue, long hKeyCrt) throws CapiException;

    /*
        Destroys an hash object
     */
    static void destroyHash(CryptHash hashCrt) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptDestroyHash: ");
            callDetails.append("[CryptHash=" + ((hashCrt == null) ? "null" : hashCrt.getHandle()) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);

        }
        // Only the native hash is destroyed. The CryptHash object is not changed here.
        nativeCryptDestroyHash(hashCrt.getHandle());
    }

    private static native void nativeCryptDestroyHash(long hashToDestroy) throws CapiException;

    /*
        Data is added to a hash object.
     */
    static void hashData(CryptHash crtHash, byte[] pbData, int dwOffset, int dwLength, int dwFlags) throws CapiException {
        checkCapiPermission();

        // Rejects ranges outside pbData before any native work. With 20 bytes, offset 5 and length
        // 15 pass because the end is exactly 20, while length 16 fails because the end would be
        // 21.
        if ((dwOffset < 0) || (dwLength < 0) || (dwOffset + dwLength > pbData.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Returning here also skips the trace and the native call, so crtHash is not dereferenced
        // when nothing is hashed.
        if (0 == dwLength) {
            /*
            do nothing since no bytes are being hashed.
             */
            return;
        }

        if (traceLog.isFinestTraceEnabled()) {
            final StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptHashData: ");
            callDetails.append("[CryptHash=" + ((crtHash == null) ? "null" : crtHash.getHandle()) + "]");
            callDetails.append("[Data=" + ((pbData == null) ? "null" : Util.toASCIIString(Util.Base64Encode(pbData))) + "]");
            callDetails.append("[Offset=" + dwOffset + "]");
            callDetails.append("[Length=" + dwLength + "]");
            callDetails.append("[Flags" + dwFlags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);

        }

        // Adds the given range to the running hash. Repeated calls accumulate data until the value
        // is read through getHashParam or signHash.
        nativeCryptHashData(crtHash.getHandle(), pbData, dwOffset, dwLength, dwFlags);
    }

    private static native void nativeCryptHashData(long hashCrt, byte[] pbData, int dwOffset, int dwLength, int dwFlags) throws CapiException;

    /*
        Get the specified parameter for a hash crt as a byte array.
     */
    static byte[] getHashParam(CryptHash crtHash, HashParam hashParamValue) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptGetHashParam: ");
            callDetails.append("[CryptHash=" + ((crtHash == null) ? "null" : crtHash.getHandle()) + "]");
            callDetails.append("[HashParam=" + ((hashParamValue == null) ? "null" : hashParamValue.getValue()) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        // Flags are fixed at 0 for this query, and the native call allocates the returned bytes.
        return nativeCryptGetHashParam(crtHash.getHandle(), hashParamValue.getValue(), 0);
    }

    private static native byte[] nativeCryptGetHashParam(long hashCrt, int dwParam, int dwFlags) throws CapiException;

    /*
        Used to set free form parameters. Notice that if dwParam = HP_TLS1PRF_LABEL, for example,
        the label would be sent through pbData.
     */
    static void setHashParam(CryptHash crtHash, HashParam dwParam, byte[] pbData) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptSetHashParam: ");
            callDetails.append("[CryptHash=" + ((crtHash == null) ? "null" : crtHash.getHandle()) + "]");
            callDetails.append("[HashParam=" + ((dwParam == null) ? "null" : dwParam.getValue()) + "]");
            callDetails.append("[Data=" + ((pbData == null) ? "null" : Util.toASCIIString(Util.Base64Encode(pbData))) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);

        }

        // There is no flags argument here. pbData carries the whole parameter value, and crtHash
        // and dwParam must be non-null.
        nativeCryptSetHashParam(crtHash.getHandle(), dwParam.getValue(), pbData);
    }

    private static native void nativeCryptSetHashParam(long hashCrt, int dwParam, byte[] pbData) throws CapiException;

    /*
        Signs the hash with the key of the given key spec and returns the signature
     */
    static byte[] signHash(CryptHash crtHash, KeySpec dwKeySpec, int dwFlags) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCryptSignHash: ");
            callDetails.append("[CryptHash=" + ((crtHash == null) ? "null" : crtHash.getHandle()) + "]");
            callDetails.append("[KeySpec=" + ((dwKeySpec == null) ? "null" : dwKeySpec.getValue()) + "]");
            callDetails.append("[Flags=" + dwFlags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);

        }

        // The private key is chosen by dwKeySpec from the provider that owns the hash. The
        // signature comes back as a new array allocated by the native side.
        return nativeCryptSignHash(crtHash.getHandle(), dwKeySpec.getValue(), dwFlags);
    }

    private static native byte[] nativeCryptSignHash(long hashCrt, int dwKeySpec, int dwFlags) throws CapiException;

    /*
        Returns a certStore
     */
    static CertStore openStore(CertStoreProvType type, int encodingType, CryptProvider crtProv, int flags, byte[] stringPtr) throws CapiException {
        checkCapiPermission();
        long hCryptProv = 0;

        // crtProv is optional. Without it, 0 is passed as the provider handle.
        if (null != crtProv) {
            hCryptProv = crtProv.getHandle();

        }
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertOpenStore: ");
            callDetails.append("[CertStoreProvType=" + ((type == null) ? "null" : type.getValue()) + "]");
            callDetails.append("[encodingType=" + encodingType + "]");
            callDetails.append("[Cryptprovider=" + ((crtProv == null) ? "null" : crtProv.getContainerName()) + "]");
            callDetails.append("[Flags=" + flags + "]");
            callDetails.append("[Parameter=" + ((stringPtr == null) ? "null" : Util.toASCIIString(Util.Base64Encode(stringPtr))) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        long hCertStore = nativeCertOpenStore(type.getValue(), encodingType, hCryptProv, flags, stringPtr);

        // The store handle is wrapped as returned, with no zero check here, unlike
        // openStoreByStringParameter.
        return new CertStore(hCertStore);
    }

    private static native long nativeCertOpenStore(int type, int encodingType, long hCryptProv, int flags, byte[] stringPtr) throws CapiException;

    /*
        Returns a certStore where the last argument is a String instead of a byte array.
        Returns null if no store handle was returned.
     */
    static CertStore openStoreByStringParameter(CertStoreProvType type, int encodingType, CryptProvider crtProv, int flags, String stringPtr) throws CapiException {
        checkCapiPermission();
        long hCryptProv = 0;
        if (null != crtProv) {
            hCryptProv = crtProv.getHandle();
        }

        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertOpenStoreStringParameter: ");
            callDetails.append("[CertStoreProvType=" + ((type == null) ? "null" : type.getValue()) + "]");
            callDetails.append("[encodingType=" + encodingType + "]");
            callDetails.append("[Cryptprovider=" + ((crtProv == null) ? "null" : crtProv.getContainerName()) + "]");
            callDetails.append("[Flags=" + flags + "]");
            callDetails.append("[Parameter=" + ((stringPtr == null) ? "null" : stringPtr) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // Same flow as openStore, except that the store parameter is handed to the native side as
        // a String instead of raw bytes.
        long hCertStore = nativeCertOpenStoreStringParameter(type.getValue(), encodingType, hCryptProv, flags, stringPtr);
        // A zero handle yields null, so callers must check the result before using the store.
        return (hCertStore == 0) ? null : new CertStore(hCertStore);
    }

    private static native long nativeCertOpenStoreStringParameter(int type, int encodingType, long hCryptProv, int flags, String stringPtr) throws CapiException;

    /*
        Returns a handle to the named system store.
     */
    static CertStore openSystemStore(CryptProvider crtProv, String systemStoreName) throws CapiException {
        checkCapiPermission();
        long hCryptProv = 0;
        if (null != crtProv) {
            hCryptProv = crtProv.getHandle();
        }
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertOpenSystemStore: ");
            callDetails.append("[CryptProvider=" + ((crtProv == null) ? "null" : crtProv.getContainerName()) + "]");
            callDetails.append("[Store Name=" + ((systemStoreName == null) ? "null" : systemStoreName) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        // systemStoreName is passed as given. The optional provider handle is 0 when crtProv is
        // null.
        long hCertStore = nativeCertOpenSystemStore(hCryptProv, systemStoreName);
        return new CertStore(hCertStore);
    }

    private static native long nativeCertOpenSystemStore(long hCryptProv, String systemStoreName) throws CapiException;

    /*
        Closes a certStore handle.
     */
    static int closeStore(CertStore certStore, int dwFlags) throws CapiException {
        checkCapiPermission();
        int outputLen = 0;

        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertCloseStore: ");
            callDetails.append("[CertStore=" + ((certStore == null) ? "null" : certStore.getHandle()) + "]");
            callDetails.append("[flags=" + dwFlags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // The native result is returned directly to the caller. The CertStore object itself is not
        // altered here.
        return nativeCertCloseStore(certStore.getHandle(), dwFlags);
    }

    private static native int nativeCertCloseStore(long certStoreCrt, int dwFlags) throws CapiException;

    /*
        Enumerates and returns the Context-specifc properties of the passed CertContext.
     */
    static CertPropertyId enumContextProperties(CertContext certContext, CertPropertyId dwPropId) {
        checkCapiPermission();
        int currentPropID = 0;
        int rtnPropID = 0;
        // A null dwPropId sends 0, which asks for the first property. Passing each returned id
        // back in continues the enumeration to the next property.
        if (dwPropId != null) {
            currentPropID = dwPropId.getValue();
        }
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertEnumCertificateContextProperties: ");
            callDetails.append("[CertContext=" + getCertSubjectName(certContext));
            callDetails.append("[CertPropertyId=" + ((dwPropId == null) ? "null" : dwPropId.getValue()));
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // Unlike most methods here, this native call declares no CapiException. The raw id it
        // returns is mapped through CertPropertyId.fromValue.
        rtnPropID = nativeCertEnumCertificateContextProperties(certContext.getHandle(), currentPropID);

        return CertPropertyId.fromValue(rtnPropID);
    }

    private static native int nativeCertEnumCertificateContextProperties(long certContext, int dwPropId);

    /*
        Creates a CertContext from an encoded certificate.
     */
    static CertContext createCertContext(int encodingType, byte[] certificate) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertCreateCertificateContext: ");
            callDetails.append("[certEncodingType=" + encodingType + "]");
            callDetails.append("[encodedCertificate=" + ((certificate == null) ? "null" : Util.toASCIIString(Util.Base64Encode(certificate)) + "]"));
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // encodingType and the encoded bytes go to the native call unchanged. The returned handle
        // is wrapped without a zero check.
        long certContext = nativeCertCreateCertificateContext(encodingType, certificate);
        CertContext newCertContext = new CertContext(certContext);
        // initialize() runs before the context is handed out, so callers always receive an
        // initialized object from this method.
        newCertContext.initialize();
        return newCertContext;
    }

    private static native long nativeCertCreateCertificateContext(int certEncodingType, byte[] pbCertEncoded) throws CapiException;

    /*
        Returns the certificate following crtCertContextPrev in the store, or null if there is none.
        The handle of crtCertContextPrev is cleared.
     */
    static CertContext enumCertsInStore(CertStore certStore, CertContext crtCertContextPrev) throws CapiException {
        checkCapiPermission();
        long crtCertContextPrevLng = 0;
        String certSubjectName = null;
        if (traceLog.isFinestTraceEnabled()) {
            // The subject name is captured up front, before the previous context is altered below,
            // and only when FINEST tracing is on.
            certSubjectName = getCertSubjectName(crtCertContextPrev);
        }
        if (null != crtCertContextPrev) {
            crtCertContextPrevLng = crtCertContextPrev.getHandle();
            // Cleared before the native call, because the enumeration frees the previous context
            // it is given. Keeping the handle would let later Java code free or use an already
            // released context.
            crtCertContextPrev.clearHandle();
        }
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertEnumCertificatesInStore: ");
            callDetails.append("[CertStore=" + ((certStore == null) ? "null" : certStore.getHandle()) + "]");
            callDetails.append("[CertContext=" + certSubjectName + "]");
            traceLog.trace(callDetails.toString(), TraceLevel.FINEST);
        }
        // certStore must be non-null. Passing 0 as the previous handle starts the walk at the
        // first certificate.
        long certContext = nativeCertEnumCertificatesInStore(certStore.getHandle(), crtCertContextPrevLng);
        if (0 != certContext) {
            CertContext nextCertContext = new CertContext(certContext);
            // The encoded bytes are copied into the new context right away, so later parsing and
            // tracing work from the Java side.
            byte[] certBytes = getCertBytes(nextCertContext);
            nextCertContext.setCertBytes(certBytes);
            return nextCertContext;
        } else {
            // A zero handle ends the walk. Callers start with null, then pass each result back in
            // until null is returned.
            return null;
        }
    }

    private static native long nativeCertEnumCertificatesInStore(long certStore, long prevCertContext) throws CapiException;

    /*
        Returns the encoded bytes of a certificate
     */
    static byte[] getCertBytes(CertContext certCert) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            final StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeGetCertBytes: ");
            callDetails.append("[CertContext=" + getCertSubjectName(certCert) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // The native side reads the encoded certificate through the context's handle and returns
        // it as a new array.
        return nativeGetCertBytes(certCert.getHandle());
    }

    private static native byte[] nativeGetCertBytes(long certHandle) throws CapiException;

    /*
        Returns a duplicate of the certContext passed to it
     */
    static CertContext duplicateCertContext(CertContext certContext) throws CapiException {
        checkCapiPermission();

        if (traceLog.isFinestTraceEnabled()) {
            final StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertDuplicateCertificateContext: ");
            callDetails.append("[CertContext=" + getCertSubjectName(certContext));
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        long duplCertContext = nativeCertDuplicateCertificateContext(certContext.getHandle());
        // The duplicate is wrapped directly, without the initialize() call used by
        // createCertContext or the setCertBytes step used by enumCertsInStore.
        return new CertContext(duplCertContext);
    }

    private static native long nativeCertDuplicateCertificateContext(long certContextCrt) throws CapiException;

    /*
        Frees a certificate context.
     */
    static void freeCertContext(CertContext certContext) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            final StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertFreeCertificateContext: ");
            callDetails.append("[CertContext=" + getCertSubjectName(certContext) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // The CertContext object keeps its handle after this call. Only the native context is
        // freed.
        nativeCertFreeCertificateContext(certContext.getHandle());
    }

    private static native void nativeCertFreeCertificateContext(long certContextCrt) throws CapiException;

    /*
        Allows the caller to obtain the extended properties that are associated with an
        existing context.
        Return type is Object
    */
    static Object getCertContextProperty(CertContext certContext, CertPropertyId dwPropId) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            final StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertGetCertificateContextProperty: ");
            callDetails.append("[CertContext=" + getCertSubjectName(certContext)+ "]");
            // The trace prints dwPropId through its toString, while the native call below uses its
            // numeric value.
            callDetails.append("[CertPropertyId=" + dwPropId + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        // The runtime type of the returned Object depends on the property requested and is decided
        // by the native side.
        return  nativeCertGetCertificateContextProperty(certContext.getHandle(), dwPropId.getValue());

    }

    private static native Object nativeCertGetCertificateContextProperty(long certContext, int propId)  throws CapiException;

    /*
       Set the context-specific information for a certificate.
    */
    static void setCertContextProperty(CertContext certContext, CertPropertyId dwPropId, Object object) throws CapiException {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertSetCertificateContextProperty: ");
            callDetails.append("[CertContext=" + getCertSubjectName(certContext)+ "]");
            callDetails.append("[CertPropertyId=" + ((dwPropId == null)? "null": dwPropId.getValue()) + "]");
            callDetails.append("[Object Property=" + ((object == null)? "null": object.toString())+ "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }

        // object is passed as given, and the native side interprets it according to dwPropId.
        nativeCertSetCertificateContextProperty(certContext.getHandle(), dwPropId.getValue(), object);
    }

    private static native void nativeCertSetCertificateContextProperty(long certContext, int dwPropId, Object pvData) throws CapiException;

    /*
        Adds a certificate context to a certificate store
     */
    static void addCertToStore(CertStore certStore, CertContext certContext, CertStoreAddDisposition dwAddDisposition) throws CapiException {
        checkCapiPermission();

        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("CertAddCertificateContextToStore: ");
            callDetails.append("[CertStore=" + ((certStore == null) ? "null" : certStore.getHandle()) + "]");
            callDetails.append("[CertContext=" + getCertSubjectName(certContext) + "]");
            callDetails.append("[CertStoreAddDisposition=" + ((dwAddDisposition == null) ? "null" : dwAddDisposition.getValue()) + "]");
            traceLog.trace(callDetails.toString(), TraceLevel.FINEST);
        }

        // All three arguments must be non-null here. The disposition decides what happens when a
        // matching certificate is already in the store.
        nativeCertAddCertificateContextToStore(certStore.getHandle(), certContext.getHandle(), dwAddDisposition.getValue());

    }

    private static native void nativeCertAddCertificateContextToStore(long certStore, long certContext, int dwAddDisposition) throws CapiException;

    /*
       Deletes a certificate context from its store.
       The handle of the certificate context is cleared afterwards in any case.
     */
    static void deleteCertFromStore(CertContext certContext) throws CapiException {
        checkCapiPermission();
        try {

            if (traceLog.isFinestTraceEnabled()) {
                final StringBuffer callDetails = new StringBuffer();
                callDetails.append("nativeCertDeleteCertificateFromStore: ");
                callDetails.append("[CertContext=" + getCertSubjectName(certContext));
                traceLog.trace(callDetails, TraceLevel.FINEST);
            }

            nativeCertDeleteCertificateFromStore(certContext.getHandle());
        } finally {
            // Runs whether the native call succeeds or throws, because the deletion call frees the
            // context in both cases. Clearing the handle stops the Java object from freeing it a
            // second time.
            certContext.clearHandle();
        }
    }

    private static native void nativeCertDeleteCertificateFromStore(long pCertContextCrt) throws CapiException;

    /*
        Searches for the first or next certificate context in a certificate store that matches a search criteria established by the input parameters.
        The handle of prevCertContext is cleared in any case.
     */
    static CertContext findCertInStore(CertStore certStoreCrt, int dwCertEncodingType, int dwFindFlags, CertFindType dwFindType, Object pvFindPara, CertContext prevCertContext) throws CapiException {
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertFindCertificateInStore: ");
            callDetails.append("[CertStore=" + ((certStoreCrt == null) ? "null" : certStoreCrt.getHandle()) + "]");
            callDetails.append("[certEncodingType=" + dwCertEncodingType + "]");
            callDetails.append("[findFlags=" + dwFindFlags + "]");
            callDetails.append("[CertFindType=" + ((dwFindType == null) ? "null" : dwFindType.getValue()) + "]");
            callDetails.append("[findParameters=" + ((pvFindPara == null) ? "null" : pvFindPara.toString()) + "]");
            callDetails.append("[CertContext=" + getCertSubjectName(prevCertContext) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        checkCapiPermission();

        long prevCertContextCrtLng = 0;
        long crtCertContextLng = 0;
        // A first search passes null, which sends handle 0. Later searches pass the previous
        // result to continue after it.
        if (prevCertContext != null) {
            prevCertContextCrtLng = prevCertContext.getHandle();
        }
        try {
            // certStoreCrt and dwFindType must be non-null. pvFindPara goes to the native side as
            // an Object, and its meaning depends on dwFindType.
            crtCertContextLng = nativeCertFindCertificateInStore(certStoreCrt.getHandle(), dwCertEncodingType, dwFindFlags, dwFindType.getValue(), pvFindPara, prevCertContextCrtLng);
            return new CertContext(crtCertContextLng);
        } catch (CapiException e) {
            // Reaching the end of the matches also reports CRYPT_E_NOT_FOUND, so callers loop
            // until null is returned.
            if (e.getSystemError() == Error.CRYPT_E_NOT_FOUND) { /* If cannot find a matching certificate, just return null */
                return null;
            } else {
                throw e;
            }
        } finally {
            // The search frees the previous context it was given, so its Java handle is cleared in
            // every path, including the not-found and error cases.
            if (prevCertContext != null)
                prevCertContext.clearHandle();
        }
    }

    private static native long nativeCertFindCertificateInStore(long certStoreCrt, int dwCertEncodingType, int dwFindFlags, int dwFindType, Object pvFindPara, long prevCertContext) throws CapiException;

    /*
        Builds a certificate chain starting with a specified certificate.
     */
    static CertChainContext getCertChain(CertContext certContext, Date date, CertStore certStore, int flags) throws CapiException {
        checkCapiPermission();
        long hChainEngine = 0; /* 0 selects the default chain engine. */
        // certContext must be non-null, because its handle is read before any other step.
        long hCertContext = certContext.getHandle();
        long hTime = 0; /* Seconds since the epoch, 0 if no date is given. */
        long hAdditionalStore = 0; /* Optional additional store to search. */
        if (null != date) {
            // Milliseconds are cut to whole seconds by integer division. A Date of 5,999 ms gives
            // 5, and a date before the epoch gives a negative value.
            hTime = date.getTime() / 1000;
        }
        if (null != certStore) {
            hAdditionalStore = certStore.getHandle();
        }
        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertGetCertificateChain: ");
            callDetails.append("[ChainEngine=" + hChainEngine + "]");
            callDetails.append("[CertContext=" + getCertSubjectName(certContext) + "]");
            callDetails.append("[DateTime=" + hTime + "]");
            callDetails.append("[CertStore=" + hAdditionalStore + "]");
            callDetails.append("[Flags =" + flags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        long hCertChain = nativeCertGetCertificateChain(hChainEngine, hCertContext, hTime, hAdditionalStore, flags);
        // At first the object holds only the native chain handle. The processing step below fills
        // in its contents.
        CertChainContext returnCertChainContext = new CertChainContext(hCertChain);

        if (traceLog.isFinestTraceEnabled()) {
            StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeProcessCertChainContext: ");
            callDetails.append("[CertContext=" + getCertSubjectName(certContext) + "]");
            callDetails.append("[DateTime=" + ((date == null) ? "null" : date) + "]");
            callDetails.append("[CertStore=" + ((certStore == null) ? "null" : certStore.getHandle()) + "]");
            callDetails.append("[Flags=" + flags + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // The native step reads the chain through the handle and fills the Java object, which is
        // why it must run before the object is returned. Its int result is ignored.
        nativeProcessCertChainContext(returnCertChainContext.getHandle(), returnCertChainContext);

        return returnCertChainContext;
    }

    private static native long nativeCertGetCertificateChain(long hChainEngineCrt, long hCertContextCrt, long hTime, long hAdditionalStoreCrt, int dwFlags) throws CapiException;

    private static native int nativeProcessCertChainContext(long hCertChain, CertChainContext certChainContext) throws CapiException;

    /*
        Frees a certificate chain
     */
    static void freeCertChain(CertChainContext certChainContext) {
        checkCapiPermission();
        if (traceLog.isFinestTraceEnabled()) {
            final StringBuffer callDetails = new StringBuffer();
            callDetails.append("nativeCertFreeCertificateChain: ");
            // chainToString parses every certificate in the chain, so this trace can be costly for
            // long chains.
            callDetails.append("[CertChainContext=" + chainToString(certChainContext) + "]");
            traceLog.trace(callDetails, TraceLevel.FINEST);
        }
        // Only the native chain is freed. The CertChainContext object is not cleared.
        nativeCertFreeCertificateChain(certChainContext.getHandle());
    }

    private static native void nativeCertFreeCertificateChain(long certChainContextCrt);

    /*
        Returns a String representing the certContext subject name.
     */
    private static String getCertSubjectName(CertContext certContext) {
        if (certContext != null) {
            try {
                // Parses the stored encoded bytes rather than querying the native side. It is used
                // only to build trace text.
                return new X509Certificate(certContext.getCertBytes()).getSubjectDN().getName();
            } catch (CertificateException ce) {
                // A parse failure yields the text "null", the same as a missing context, so
                // building a trace never throws CertificateException.
                return "null";
            }
        } else {
            return "null";
        }
    }

    /*
        Returns a String representing the provider name of the
        providerInfo of crtProvider, used in the traces.
     */
    private static String getProviderName2(CryptProvider crtProv) {
        if (crtProv != null) {
            // Only the Java-side ProviderInfo is read here, so tracing never makes an extra native
            // query.
            ProviderInfo crtProvInfo = crtProv.getProviderInfo();

            try /* To obtain the provider name from the crtProv provider info */ {
                if (crtProvInfo != null) {
                    return crtProvInfo.getProviderName();
                } else {
                    return "null";
                }
            } catch (SecurityException e) {
                throw e;
            }
        } else {
            return "null";
        }
    }

    private static String chainToString(CertChainContext certChainContext) {
        if (certChainContext != null) {
            // getCertChain() must return a non-null list here. Each element is cast to
            // CertContext.
            List chain = certChainContext.getCertChain();
            StringBuffer str = new StringBuffer();
            Iterator iter = chain.iterator();
            // The chain prints in list order, with the subjects joined by arrows. Two certificates
            // give "{[CN=A]-->[CN=B]}".
            str.append("{");
            while (iter.hasNext()) {
                CertContext certContext = (CertContext) iter.next();
                try {
                    X509Certificate cert = new X509Certificate(certContext.getCertBytes());
                    str.append("[" + cert.getSubjectDN().toString() + "]");
                } catch (Exception e) {
                    // A certificate that fails to parse appears as a bare null without brackets,
                    // as in "{[CN=A]-->null}", and does not stop the rest of the chain from being
                    // printed.
                    str.append("null");
                }
                try {
                    if (iter.hasNext()) {
                        str.append("-->");
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            return str.toString() + "}";
        } else {
            return "{null}";
        }
    }
}
