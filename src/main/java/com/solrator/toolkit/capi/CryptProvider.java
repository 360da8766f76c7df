package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class encapsulates a Cryptography provider
 * 
 */
public class CryptProvider extends CapiHandle {

    /**
     * Every CryptProvider built from a native handle is registered here by its constructor and
     * removed again only when close releases the context, so this set holds the providers still
     * open.
     */
    private static Set<Reference<CapiHandle>> liveHandles = new HashSet<Reference<CapiHandle>>();

    /**
     * Prints the providers still open, using the shared handle-tracking helper with this class's
     * own set and label.
     */
    static void printDebugInfo(boolean printTrace) {
        printHandles(printTrace, liveHandles, "CryptProvider");
    }

    private ProviderInfo providerInfo = null;
    private String containerName = null;
    private boolean hardwareRng = false;
    private CryptImplType implementationType = CryptImplType.CRYPT_IMPL_UNKNOWN;
    private List<ProviderAlgorithmInfo> supportedAlgorithms;

    /**
     * Enumerates all available provider types
     * 
     * @return List of ProviderInfo objects
     * @throws CapiException
     */
    public static List<ProviderInfo> getProviderTypes() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        List<ProviderInfo> list = new LinkedList<ProviderInfo>();

        // The index has no upper bound and the loop ends only when the native enumeration reports
        // ERROR_NO_MORE_ITEMS. Any other failure is rethrown, so a partial list is never returned.
        for (int i = 0;; i++) {
            try {
                list.add(JniCapi.enumProviderTypes(i));
            } catch (CapiException e) {
                // ERROR_NO_MORE_ITEMS is the normal end of the enumeration, not a failure. If no
                // provider types exist at all, index 0 hits it and an empty list is returned.
                if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
                    break;
                }
                throw e;
            }
        }
        return list;
    }

    /**
     * Enumerates all available providers
     * 
     * @return List of ProviderInfo objects
     * @throws CapiException
     */
    public static List<ProviderInfo> getProviders() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        List<ProviderInfo> list = new LinkedList<ProviderInfo>();
        // This follows the same open-ended enumeration as getProviderTypes. Only
        // ERROR_NO_MORE_ITEMS stops it without an error.
        for (int i = 0;; i++) {
            try {
                list.add(JniCapi.enumProviders(i));
            } catch (CapiException e) {
                if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
                    break;
                }
                throw e;
            }
        }
        return list;
    }

    /**
     * Returns the ProviderInfo object for the named provider
     * 
     * @param name provider name
     * @return ProviderInfo object
     * @throws CapiException
     */
    public static ProviderInfo getProviderInfo(String name) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Each call enumerates every installed provider again, and the first one whose name
        // matches exactly and case-sensitively is returned. A null name never matches and ends in
        // the exception below.
        for (ProviderInfo providerInfo : CryptProvider.getProviders()) {
            if (providerInfo.getProviderName().equals(name)) {
                return providerInfo;
            }
        }
        throw new CapiException("The '" + name + "' cryptographic service provider does not exist in MSCAPI");
    }

    /**
     * Given an array of provider names, this returns the first provider in the installed list
     * that matches
     * 
     * @param providerNames Array of names to check. 
     * @return ProviderInfo of the first matching installed provider 
     * @throws CapiException 
     */
    public static ProviderInfo getFirstAvailableProvider(String[] providerNames) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        List<ProviderInfo> providerInfos = CryptProvider.getProviders();
        // The outer loop runs over the caller's names, so the caller's order decides the
        // preference and not the installed order. For example, given names {B, A} when both are
        // installed, B is returned.
        for (int i = 0; i < providerNames.length; ++i) {
            for (ProviderInfo providerInfo : providerInfos) {
                if (providerInfo.getProviderName().equals(providerNames[i])) {
                    return providerInfo;
                }
            }
        }
        // This is also thrown when providerNames is empty.
        throw new CapiException("No cryptographic service providers in the given list were available!");
    }

    /**
     * Acquires information on the default provider (for a specific type) specified by flags
     * 
     * @param pt provider type to acquire information for 
     * @param dwFlags flags selecting a user or machine default provider
     * @return ProviderInfo of the default provider 
     * @throws CapiException 
     */
    public static ProviderInfo getDefaultProviderInfo(ProviderType pt, int dwFlags) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getDefaultProvider(pt, dwFlags);
    }

    /**
     * This returns a context with the given provider's private key container pszContainer, or the default
     * container if null.  In some providers, named containers and auto-gen of keys is not supported,
     * so a null container name must be specified.
     * 
     * @param pszContainer the static key container name
     *            if null, than use a dynamic container with dynamic keys
     * @param pszProvider provider name
     *            if null, than the requested cryptographic service provider is the default provider
     * @param dwProvType provider type as defined on the MSCAPI Provider Types list
     * @param dwFlags possible values for gaining access to a protected database of provider properties
     *            (Can be 0 for none, or one of the values below)
     *            <ul>
     *            <li>CRYPT_VERIFYCONTEXT indicates that it is not necessary to access the persisted database of
     *            provider properties; it is only necessary to be able to access an existing provider in order to
     *            do verification
     *            </li>
     *            <li>CRYPT_NEWKEYSET indicates that a new provider database of local provider properties should be
     *            created, and then opened
     *            </li>
     *            <li>CRYPT_MACHINE_KEYSET implies that the associated provider's properties should be kept in the
     *            machine's copy of the database for provider properties
     *            </li>
     *            <li>CRYPT_DELETEKEYSET indicates that the keyset is to be deleted
     *            </li>
     *            </ul>
     * @return CryptProvider
     * @throws CapiException 
     */
    public static CryptProvider getInstance(String pszContainer, String pszProvider, ProviderType dwProvType,
                                            int dwFlags) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The native layer builds the CryptProvider and fills in its provider info, container
        // name, hardware RNG flag and implementation type through the package-private setters.
        return JniCapi.acquireContext(pszContainer, pszProvider, dwProvType, dwFlags);
    }

    /**
     * Gets the requested number of random bytes using the default CSP.
     * 
     * This performs all the necessary library checks and random byte
     * generation, just like normal byte generation when CAPI is used.
     * 
     * @param numBytes - the number of bytes of random data that needs to be generated
     * @returns a byte array of size numBytes filled with random data
     * @throws CapiException When there is an error generating the new random data or
     * a problem with loading the CAPI library
     */
    public static byte[] getRandomDataFromDefaultProvider(int numBytes) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Verify the CAPI library is loaded before trying to use it
        if (!JniInitializer.isCapiInitialized()) {
            try {
                JniInitializer.initializeCapi();
            } catch (UnsatisfiedLinkError e) {
                throw new CapiException("Failed to load and initialize the default CAPI library");
            }
        }
        // Get the random data (flags: CRYPT_VERIFYCONTEXT)
        CryptProvider prov = CryptProvider.getInstance(null, "Microsoft Base Cryptographic Provider v1.0",
            ProviderType.PROV_RSA_FULL, 0xF0000000);
        // A negative numBytes throws NegativeArraySizeException here, after a provider context has
        // already been acquired and before the try block that closes it.
        byte[] randomBytes = new byte[numBytes];
        try {
            prov.genRandom(randomBytes);
        } finally {
            prov.close();
        }

        return randomBytes;
    }

    /**
     * Construct a <code>CryptProvider</code> object and link it to the actual native crypt object.
     * 
     * @param retVal
     *            Pointer
     */
    CryptProvider(long retVal) {
        super(retVal);
        // Registration must follow super so the handle is already set when it is tracked.
        registerHandle(liveHandles, this);
    }

    /**
     * Closes the provider context
     */
    @Override
    public void close() {
        // A zero handle means the context is already released or was never set, so calling close
        // more than once does nothing.
        if (0 != getHandle()) {
            try {
                JniCapi.releaseContext(this);
                CapiHandle.unregisterHandle(CryptProvider.liveHandles, this, true);
            } catch (CapiException e) {
                // ERROR_INVALID_PARAMETER is taken to mean the native handle is no longer valid,
                // so it is still removed from tracking. Any other release failure is swallowed and
                // the handle stays registered.
                if (e.getSystemError() == Error.ERROR_INVALID_PARAMETER) {
                    CapiHandle.unregisterHandle(CryptProvider.liveHandles, this, true);
                }
            }
        }
    }

    /**
     * Returns ProviderInfo structure for this CryptProvider 
     * 
     * @return ProviderInfo
     */
    public ProviderInfo getProviderInfo() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return providerInfo;
    }

    /**
     * Returns the container name used for this crypto provider
     * 
     * @return container name
     */
    public String getContainerName() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return containerName;
    }

    /**
     * Returns the list of supported algorithms
     * 
     * @return List of ProviderAlgorithmInfo objects for this CryptProvider
     * @throws CapiException
     */
    public List<ProviderAlgorithmInfo> getSupportedAlgorithms() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The algorithm list is fetched from the provider once and then cached. The same field is
        // shared with supportsAlgorithm, and there is no synchronization.
        if (supportedAlgorithms == null) {
            supportedAlgorithms = JniCapi.enumAlgorithms(this);
        }
        // Callers get a read-only view, so they cannot change the shared cache.
        return Collections.unmodifiableList(supportedAlgorithms);
    }

    /**
     * Returns true if cryptographic provider supports the given algorithm
     * 
     * @param algorithm
     * @return true if algorithm is supported, false otherwise
     */
    public boolean supportsAlgorithm(Algorithms algorithm) {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (supportedAlgorithms == null) {
            try {
                supportedAlgorithms = JniCapi.enumAlgorithms(this);
            } catch (CapiException e) {
                return false;
            }
        }
        for (ProviderAlgorithmInfo providerAlgorithmInfo : supportedAlgorithms) {
            // Reference equality is enough here because the algorithm ids are shared constant
            // instances.
            if (providerAlgorithmInfo.getAlgId() == algorithm) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the list of supported containers
     * 
     * @return List of container names 
     * @throws CapiException 
     */
    public List<String> getContainers() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.enumContainers(this);
    }

    /**
     * Fills the passed buf with random data
     * 
     * @param buf 
     * @throws CapiException 
     */
    public void genRandom(byte[] buf) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The whole buffer is filled. A null buf throws NullPointerException before the native
        // call.
        JniCapi.generateRandom(this, buf, 0, buf.length);
    }

    /**
     * Fills the buffer with the given range of random data
     * 
     * @param buf 
     * @param offset 
     * @param len 
     * @throws CapiException 
     */
    public void genRandom(byte[] buf, int offset, int len) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.generateRandom(this, buf, offset, len);
    }

    /**
     * Returns a byte array of the requested size, filled with random data
     * 
     * @param len 
     * @return byte[] with len filled with random data
     * @throws CapiException 
     */
    public byte[] genRandom(int len) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] buf = new byte[len];
        JniCapi.generateRandom(this, buf, 0, buf.length);

        return buf;
    }

    /**
     * Returns true if the Cryptographic Provider supports a hardware RNG
     * 
     * @return true if supported, false otherwise
     */
    public boolean canUseHardwareRng() {
        SecurityEngine.assertCryptoOperationsAllowed();
        // What is returned here is whether or not the hardware RNG can
        // be forced to be used so this is more a test of if there is any
        // hardware provider to be used
        return hardwareRng;
    }

    /**
     * Forces the CSP to use the hardware RNG if the hardware RNG
     * is supported by the underlying hardware.
     * 
     * @throws CapiException When a hardware RNG is not supported 
     * or the provider parameter setting failed.
     */
    public void forceUseHardwareRng() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Only the flag set at construction is checked. The native call then enables the hardware
        // RNG with no data.
        if (!hardwareRng) {
            throw new CapiException("This provider does not support a hardware RNG");
        }
        JniCapi.setProvParam(this, ProviderParam.PP_USE_HARDWARE_RNG, null, 0);
    }

    /**
     * Returns crypto implementation type
     * 
     * @return CryptImplType
     */
    public CryptImplType getImplementationType() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return implementationType;
    }

    /**
     * Set the value of providerInfo 
     * 
     * @param v JNI struct
     */
    void setProviderInfo(ProviderInfo v) {
        // A copy of the native struct is stored, so later changes to the argument do not reach
        // this provider.
        providerInfo = new ProviderInfo(v);
    }

    /**
     * Set container name
     * 
     * @param name  
     */
    void setContainerName(String name) {
        containerName = name;
    }

    /**
     * Sets whether the provider supports a hardware RNG
     * 
     * @param b 
     */
    void setHardwareRng(boolean b) {
        hardwareRng = b;
    }

    /**
     * Set implementation type 
     * 
     * @param impl 
     */
    void setImplementationType(CryptImplType impl) {
        implementationType = impl;
    }

    /**
     * Sets a provider parameter.
     * 
     * @param dwParam the parameter to set.
     * @param pbData the data to set
     * @throws CapiException if any problem occurs while trying to set the parameter value.
     */
    public void setCSPParam(ProviderParam dwParam, //
                            byte[] pbData) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The flags are always 0.
        JniCapi.setProvParam(this, dwParam, pbData, 0);
    }

    /**
     * Gets a provider parameter
     * 
     * @param dwParam the parameter to get.
     * @return byte[] a byte array containing the parameter data
     * @throws CapiException if any problem occurs while trying to get the parameter value.
     */
    public byte[] getCSPParam(ProviderParam dwParam) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The flags are always 0.
        return JniCapi.getProvParam(this, dwParam, 0);
    }

}
