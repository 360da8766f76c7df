/*
 * Registers the Entrust and IAIK JCE providers in the platform's provider list according to a
 * chosen mode, and supplies the locations and opened JARs of the toolkit's cryptographic module
 * for signature checking. Loading the class first resolves, through CodeSourceLocator, a jar: URL
 * for each listed class and records a missing optional JAR in integrityFailure, while a missing
 * first class aborts class loading. The single instance reads its default mode from a system
 * property. setProviders then rearranges the providers, strips trust and key manager factory
 * entries, can check that long keys are accepted, primes the default secure random source and may
 * switch the security engine into FIPS mode. checkToolkitIntegrity and getToolkitCryptoJarFiles
 * are static and rely only on the URL set built at class load.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.exceptions.VeryStrongCryptoNotPermittedException;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.security.dh.DHPrivateKey;
import iaik.security.dh.DHPublicKey;
import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Final with a private constructor, so the object from getInstance is the only one. Static fields
 * initialize top to bottom: traceLog must exist before the static block uses it, and the instance
 * is built before the later statics, which its constructor does not touch.
 */
public final class Initializer {

    /**
     * The mode held before any setProviders call; passing it later removes both providers by name.
     */
    public static final int MODE_UNINITIALIZED = 0;

    /** Uses the Entrust JCE Security Provider and the IAIK JCE Security Provider. */
    public static final int MODE_NORMAL        = 1;
    /**
     * Shares the value 1 with MODE_NORMAL, so setProviders treats the two identically.
     */
    public static final int MODE_TOKEN         = 1;

    /** Places the Entrust JCE Security Provider first and the IAIK JCE Security Provider second.
    */
    public static final int MODE_ENTRUST_FIRST = 3;

    /** Appends the Entrust JCE Security Provider and the IAIK JCE Security Provider to the end of the provider list.
    */
    public static final int MODE_ENTRUST_LAST  = 4;

    /** Does not invoke any changes on the list of available Security Providers.
    */
    public static final int MODE_STATIC        = 5;

    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.security.provider.Initializer", "Initializer");

    /**
        Singleton object for the initializer.
    */
    private static Initializer instance = new Initializer();

    // URL for the Toolkit JARs
    static final Set<URL> toolkitJarUrls;

    // Integrity failure cause
    static SecurityException integrityFailure;

    // Classes used to locate the Toolkit JAR files that make up the cryptographic module
    static final String[] providerClassNames = new String[] {
        "com.solrator.toolkit.security.provider.Entrust",
        "com.solrator.toolkit.capi.JniCapi",
        "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC",
        "com.solrator.toolkit.pkcs11.JNIPKCS11",
        "iaik.pkcs.pkcs12.IvGenerator",
        "com.solrator.toolkit.roaming.speke.SPEKEKeyAgreement"
    };

    static
    {
        int nProviders = providerClassNames.length;
        // Initial capacity is twice the class count, 6 << 1 = 12, which keeps six entries under
        // the default load factor. Insertion order is kept, and classes packed in the same JAR
        // collapse to one URL.
        toolkitJarUrls = new LinkedHashSet<URL>(nProviders << 1);
        traceLog.trace("Locating Toolkit JAR files that are part of the cryptographic module", TraceLevel.FINE);

        for (int i = 0; i < nProviders; i++)
        {
            String providerClassName = providerClassNames[i];
            traceLog.trace("Finding URL containing " + providerClassName, TraceLevel.FINE);

            // Try to find the jar file for the class
            String errMsg = "The code source lookup using Class.forName() returned null";
            URL url = null;
            try
            {
                // The lookup runs privileged so that permission checks on the calling code do not
                // block reading code sources. A null result and a wrapped checked exception both
                // count as not found; in the second case the exception text replaces the default
                // message.
                url = AccessController.doPrivileged(new CodeSourceLocator(providerClassName));
            } catch (PrivilegedActionException ex)
            {
                errMsg = ex.getException().toString();
            }

            if (url == null)
            {
                traceLog.trace("  Failed: " + errMsg, TraceLevel.FINE);

                // No Entrust provider ==> no integrity
                if (i == 0)
                {
                    // The first class in providerClassNames is mandatory. Throwing here fails
                    // class initialization, so every later use of Initializer raises an error
                    // instead of running without it.
                    throw new SecurityException("Toolkit self-integrity check FAILED: Unable to find the Toolkit JAR file that contains base cryptographic functionality (this JAR is required)");
                }

                // Otherwise, make a note of the failure
                if (integrityFailure == null)
                {
                    // Only the first missing optional JAR is recorded. It is not thrown now;
                    // getToolkitCryptoJarFiles throws it when FIPS mode applies.
                    integrityFailure = new SecurityException("Toolkit self-integrity check FAILED: Unable to find the Toolkit JAR file that contains class '" + providerClassName + "', this JAR is required for FIPS 140 mode of operation: " + errMsg);
                }

                // A missing JAR adds no URL, so the set, and the array later built from it, can be
                // shorter than providerClassNames.
                continue;
            }
            else
            {
                traceLog.trace("  Found: " + url.toString(), TraceLevel.FINE);
            }


            // Convert from an ordinary URL to a jar: URL if not already one...
            if (!url.getProtocol().equalsIgnoreCase("jar"))
            {
                try
                {
                    // Example: file:/lib/tk.jar becomes jar:file:/lib/tk.jar!/, the jar-protocol
                    // form that points at the archive root.
                    url = new URL("jar:" + url.toString() + "!/");
                }
                catch (MalformedURLException ex)
                {
                    traceLog.trace("  Failed: " + ex.toString(), TraceLevel.FINE);
                    throw new SecurityException("Toolkit self-integrity check FAILED: Malformed URL encountered for the Toolkit JAR file that contains class '" + providerClassName + "'", ex);
                }
                traceLog.trace("  Converted To: " + url.toString(), TraceLevel.FINE);
            }

            toolkitJarUrls.add(url);
        }
    }


    // flag for if we need to verify the signatures of the toolkit JAR files or not
    private static Object lock = new Object();
    /**
     * Guarded by lock rather than the instance monitor, so the static integrity check does not
     * contend with setProviders.
     */
    private static boolean integrityChecked = false;

    /**
     * Stays unchanged until a setProviders call finishes without throwing.
     */
    private int mode = MODE_UNINITIALIZED;

    private int defaultMode;

    /**
     * Static and one-way: once set, this class never requests FIPS mode again and never clears it,
     * whatever later calls pass.
     */
    static boolean fipsMode = false;

    private Initializer() {
    // check if we have a system property for the default

    String defaultModeStr = System.getProperty ("com.solrator.toolkit.security.provider.Initializer.defaultMode");

    if (defaultModeStr == null)
        defaultMode = MODE_ENTRUST_FIRST;
    else
    {
        // Accepts either the constant's name or its decimal value. For example, "4" or
        // "MODE_ENTRUST_LAST" selects MODE_ENTRUST_LAST, while "0", "2" or unknown text falls back
        // to MODE_ENTRUST_FIRST, so the default can never be MODE_UNINITIALIZED.
        if ("MODE_NORMAL".equals (defaultModeStr) || Integer.toString (MODE_NORMAL, 10).equals (defaultModeStr))
        defaultMode = MODE_NORMAL;
        else if ("MODE_ENTRUST_LAST".equals (defaultModeStr) || Integer.toString (MODE_ENTRUST_LAST, 10).equals (defaultModeStr))
        defaultMode = MODE_ENTRUST_LAST;
        else if ("MODE_STATIC".equals (defaultModeStr) || Integer.toString (MODE_STATIC, 10).equals (defaultModeStr))
        defaultMode = MODE_STATIC;
        else defaultMode = MODE_ENTRUST_FIRST;
    }
    }
    /**
     * Key buffers that assertVeryStrongCryptoAllowed uses for their lengths: 32 bytes gives 256
     * bits, 16 gives 128, 8 gives 64 and 24 gives the three-key DESede length.
     */
    private static final byte aes256Key[] = new byte[32];
    private static final byte key128[] = new byte[16];
    private static final byte key64[] = new byte[8];
    private static final byte desKey[] = new byte[8];
    private static final byte desEdeKey[] = new byte[24];
    /**
     * Key material for the RSA step of assertVeryStrongCryptoAllowed. Every byte table here is
     * read through new BigInteger(1, ...), so a negative leading byte still yields a positive
     * magnitude.
     */
    private static final byte rsaModulus[]  = new byte[] {
        -49, 58, -59, 57, 46, 121, -91, -73, 118, 42, 5, 91, -12, 38, -93, 92, 70, -46, 46, -104, 69,
        20, -90, -80, 74, -109, -61, 91, 115, 8, 13, -36, -75, 8, -121, 64, -88, -65, -46, 120, 50, -34, 25,
        102, -122, -9, 3, -34, 6, -115, 32, 9, -126, 91, -7, -32, 84, -41, -13, -87, 8, 108, 107, 82, -113,
        57, -30, 74, 70, 60, 55, -98, -70, 27, -58, 27, 13, 85, 45, 106, -34, -10, 124, -21, -1, 2, -47,
        -48, -78, -24, -4, 4, 112, 29, 28, 117, 76, 6, 107, -116, 78, -9, 36, -21, 108, 24, 100, 30, -28,
        108, 8, -63, 39, -58, 36, 68, -122, -33, 85, -81, 108, 67, -74, 124, -4, -35, -9, -86, 23, 91, -110,
        46, -8, -37, 29, 9, -18, -21, -70, 62, -38, -111, -60, -72, 44, -11, 55, -72, 70, -51, 83, -23, -62,
        82, 20, 65, -116, 83, 108, -56, 125, -71, 124, -83, 8, -39, 84, 31, -28, -34, 114, -75, -105, -48,
        20, 25, 95, 73, -88, -61, -92, -117, -22, 116, 109, 1, -49, -63, 122, -55, 56, -45, -31, 23, 73,
        -101, -40, -108, 106, -103, 30, -118, 5, -89, -89, -51, -2, 47, -100, 59, -43, -20, -65, -56, -35,
        2, 58, -45, 92, -80, -25, -127, 70, 36, -27, -76, -28, 114, 2, 121, -8, 111, 94, -47, -45, -33, 1,
        -59, -44, -15, -61, -115, -106, 86, -99, -33, 35, -76, -6, -4, -64, 32, -33, 69, 111, -38, -101, 35,
        -6, 9, 10, -13, 44, -19, 41, 118, 79, -110, -64, 37, 61, 50, 8, 8, 87, 63, -16, -105, 78, -5, 31,
        90, 48, 47, -42, 72, 48, -118, 74, -94, -41, -128, -74, 46, -43, 97, 62, -56, 6, -8, 69, 71, -88,
        -67, -26, -117, -37, 37, 102, 41, -18, -90, 94, -74, -14, -79, 63, 104, -5, 98, -19, 0, -8, -4, -4,
        108, -43, 35, -52, 32, 69, -54, 12, -10, -117, -23, -39, 22, -117, -106, 55, -4, -117, 79, -12, -50,
        74, -10, 47, -103, -127, 87, 6, 64, -31, -32, 0, 31, -87, 88, 46, -75, -80, 120, -110, -54, -73, 3,
        34, -80, -55, -72, -79, -93, -100, -92, -119, 115, -13, -76, 18, 93, 34, -49, 10, 68, 60, 117, 53,
        -91, 36, -47, 62, -72, -65, -99, -101, 11, 35, 1, 54, 109, 18, 99, -126, 126, 116, -125, -12, 107,
        -46, 37, -99, 32, -84, -39, 112, 33, 21, 93, -65, 60, -104, 93, 12, -91, 96, 2, -93, 103, -86, 117,
        106, 32, -64, 93, 32, 42, -99, -31, -33, -36, -103, -125, 110, 29, -48, -49, -50, 14, 85, 7, 83,
        -39, -16, 70, 58, -45, 40, -69, -97, 75, -78, -68, -77, -94, 76, -6, -38, 76, 10, 123, 18, -8, 41,
        7, 110, -30, 95, -40, -53, -58, 47, 26, 51, -113, -22, -117, -18, 125, -114, 27, 110, 43, -72, -93,
        -103, 24, -128, 26, 1, 0, 57, -90, 51, -6, -79, 119, 71, 65, -100, 63
    };
    private static final byte rsaPublicExponent[] = new byte[] {
        1, 0, 1
    };
    /**
     * Read as an unsigned number 512 bytes long for the RSA private-key initialization.
     */
    private static final byte rsaPrivateExponent[] = new byte[512];

    /**
     * Domain parameters and key values for the ElGamal step; the same prime and base build both
     * the public and the private key spec.
     */
    private static final byte[] dhPrime =  new byte[] {
        -7, -37, -32, -24, -78, 40, -124, -24, -1, 62, 25, -60, 114, -5, 12, 116, 80, 36, -37, 108,
        -34, 20, -56, -21, 91, 121, 49, 55, -96, -18, -2, -102, -73, -51, 11, -5, 54, 27, -127, 83, 111,
        -81, 116, -105, 119, -29, -104, 121, -92, -33, 14, -47, 71, 65, 110, -126, 111, 122, -94, 118, 111,
        -104, 1, -7, -15, 118, -48, -16, -69, -15, -38, -84, -77, -29, -111, 69, 2, 55, 32, 11, 44, 54, 63,
        -7, -16, -53, -28, -122, 59, -100, -10, -38, 11, -107, 61, 39, 23, -91, -101, 61, -115, -30, -122,
        -37, 47, -67, 47, 2, 109, 74, -124, -32, -14, 42, 112, 5, -42, 20, -65, 12, 127, -12, -27, 40, 21,
        -69, 101, 10, -122, -93, -53, -90, -83, -84, 78, -23, 24, 69, 44, 61, -101, 42, -86, -94, -44, -97,
        98, 87, -48, -58, 48, 37, -118, 86, -45, -97, -7, 4, 116, 22, 31, -125, 47, 79, -127, 19, -86, -28,
        5, -36, 43, 19, -49, -53, -100, -44, 81, -120, 93, -116, -8, -113, 79, 114, -36, -54, -52, -99, 126,
        127, 71, 114, -122, 87, 66, 16, -111, -34, -12, 37, 9, 116, -90, -127, 123, -116, 75, -76, 78, -52,
        76, 67, 77, -70, -101, 113, -109, -98, -9, 94, 68, 111, -113, -49, 120, -76, 89, -97, 4, -112, 101,
        7, 12, 58, -42, -107, 23, -53, -92, -128, -13, -42, -99, 13, -14, -1, -21, 19, 57, -67, 77, -11, 0,
        -65, 122, 83
       };
    private static final byte[] dhPublicValue =  new byte[] {
        40, 78, 57, 104, 94, -15, -53, -30, -43, -63, 125, -18, 41, 93, 117, -73, -89, -108, -78,
        -61, -69, 68, -91, -5, -26, 118, 38, -124, -79, -41, 111, 51, 24, 23, -88, 8, 119, -25, 56, 10, 125,
        -101, -124, 53, -31, 20, -33, -94, -90, -47, 31, 56, 11, -105, 52, -85, -109, 95, 67, 16, 90, 35,
        -68, -121, -114, -36, -6, 113, 82, -67, -94, 20, -69, -96, 119, -15, -86, -31, 39, -89, 116, 113,
        -56, -110, 48, 3, -22, 29, 120, -127, 59, 13, -87, 61, -74, 44, 127, 74, 41, 108, 117, 43, -113, 15,
        49, -19, -18, 103, -89, -127, -20, -16, 36, -9, -117, 33, -102, -6, -114, -123, -40, 75, 60, -33,
        33, 34, -55, 34, 100, 70, 85, -23, -38, 26, -73, 43, -96, 65, -79, 77, -51, 101, 38, 96, -75, -52,
        51, 14, -62, 114, -50, 17, 117, -110, -84, -2, 60, 52, -58, 121, -23, -73, -53, 81, 107, -4, 80, 48,
        -22, 42, 40, 84, 99, 25, 47, 35, 23, -36, -91, -76, -76, 113, 112, -82, -2, 49, 20, -29, 111, -90,
        -9, 72, -125, 119, -66, 87, -52, -92, 70, 7, -110, -22, -18, 22, 103, -38, -2, -57, 100, 80, 79, 18,
        -74, 16, -61, 40, -4, -113, -118, -70, 17, -116, 127, -69, 30, 123, 7, -84, 40, -122, -6, 32, -93,
        26, 85, -51, -22, 52, 62, 108, -105, -88, 3, -105, 33, 97, 120, -38, 126, 25, 42, -17, 112, -62, 92,
        49
    };
    private static final byte[] dhBase = new byte[] {
        2
    };
    private static final byte[] dhPrivateValue = new byte[256];

    public static Initializer
    getInstance()
    {
    // Created eagerly during class initialization, so every caller gets the same object without
    // locking.
    return instance;
    }

    public synchronized void setProviders (int mode) {

    // A call with the current mode skips all reconfiguration and only rechecks key strength in the
    // else branch.
    if ((mode != this.mode)) {
            switch(mode) {
            case MODE_UNINITIALIZED:
                // Each reconfiguring case removes both providers by name first, so repeated mode
                // switches never leave duplicate registrations.
                Security.removeProvider ("IAIK");
                Security.removeProvider("Entrust");
                break;
            case MODE_NORMAL:
                Security.removeProvider ("IAIK");
                Security.removeProvider("Entrust");
                // Example: with SUN, SunRsaSign and SunEC registered, findInsertionIndex returns
                // 2, and the two providers land at positions 3 and 4, right after the last
                // matching system provider.
                int index = findInsertionIndex();
                Security.insertProviderAt(new Entrust(), index+1);
                Security.insertProviderAt(new IAIK(), index+2);
                break;
            case MODE_ENTRUST_FIRST:
                Security.removeProvider ("IAIK");
                Security.removeProvider("Entrust");
                Provider entrust = new Entrust();
                try {
                    MessageDigest digest;
                    // Digesting empty input with SHA-1 through the new provider checks that it
                    // serves requests before it is placed first. If this throws, both providers
                    // have already been removed and this.mode keeps its old value.
                    digest = MessageDigest.getInstance("SHA-1", entrust);
                    digest.digest();
                } catch (NoSuchAlgorithmException ex) {
                    throw new EntrustProviderTamperedException("MessageDigest", ex);
                }
                // insertProviderAt is one-based, so positions 1 and 2 give these providers the
                // highest preference.
                Security.insertProviderAt(entrust, 1);
                Security.insertProviderAt(new IAIK(), 2);
                break;
            case MODE_ENTRUST_LAST:
                Security.removeProvider ("IAIK");
                Security.removeProvider("Entrust");
                // addProvider appends, giving both providers the lowest preference.
                Security.addProvider(new Entrust());
                Security.addProvider(new IAIK());
                break;
            case MODE_STATIC:
                // Leaves the provider list as it is; the factory entries below are still stripped
                // if a provider named Entrust is registered.
                break;
            default:
                // Thrown before any provider change or mode update.
                throw new SecurityException("\"" + mode + "\" is not a valid security mode");
            }

            // Runs after every mode change, including changes to MODE_STATIC and
            // MODE_UNINITIALIZED; in the latter case the provider was just removed, so nothing is
            // found.
            removeFactoryEntries();                         // remove trust and key managers factory

        // The strength check and secure-random priming apply only to modes that just registered
        // the providers. With none installed, the assertion would end in
        // EntrustProviderMissingException.
        if ((mode != MODE_UNINITIALIZED) &&
            (mode != MODE_STATIC)) {

        // The property only needs to be present; any value turns the check on.
        if (System.getProperty("com.solrator.toolkit.security.provider.Initializer.requireVeryStrongCrypto") != null)
        assertVeryStrongCryptoAllowed();
        initSecureRandom();
        }

        // Read on every mode change. Boolean.parseBoolean is true only for "true" in any case, so
        // the default "false" keeps FIPS off.
        String fipsModeStr = System.getProperty("com.solrator.toolkit.security.provider.Initializer.enableFIPS", "false");
        boolean setFipsMode = Boolean.parseBoolean (fipsModeStr);

                    // The engine is initialized for FIPS at most once, and not at all while it
                    // already reports FIPS mode. The static flag makes later calls skip this step
                    // even after a new mode.
                    if (!fipsMode &&
                        !SecurityEngine.isInFIPSMode () && setFipsMode) {

                        if (traceLog.isBasicTraceEnabled ())
                            traceLog.trace ("Setting FIPS mode");

                        fipsMode = true;
                        SecurityEngine.initialize (true);
                    }

        if (traceLog.isBasicTraceEnabled ())
            traceLog.trace("Current FIPs mode: " + SecurityEngine.isInFIPSMode ());

        // Recorded last, so an exception above leaves the previous mode in place, and the next
        // call with the same mode retries the whole switch.
        this.mode = mode;

        if (traceLog.isBasicTraceEnabled ()) {
            traceLog.trace("There are " + Security.getProviders().length + " security providers");
            Provider[] theProviders = Security.getProviders();
            for(int i=0;i<theProviders.length;i++) {
                traceLog.trace("provider " + i + ": " + theProviders[i]);
                traceLog.trace("provider " + i + ": " + theProviders[i].getInfo());
                traceLog.trace("provider " + i + ": " + theProviders[i]);
            }
        }
    }
    else {
        // With the mode unchanged, only MODE_NORMAL (equal to MODE_TOKEN) repeats the strength
        // check; every other mode does nothing beyond this trace.
        traceLog.trace("The Initializer did not change modes from: " + this.mode);

        // the crypto strength is still checked when staying in normal mode
        if ((mode == MODE_NORMAL || mode == MODE_TOKEN) &&
            System.getProperty("com.solrator.toolkit.security.provider.Initializer.requireVeryStrongCrypto") != null)
        assertVeryStrongCryptoAllowed();
    }
    }

    /**
    Sets the providers using the default mode, which is read from a system property when the Initializer
    is created.
    */
    public synchronized void setProviders () {
    setProviders (defaultMode);
    }

    /**
    Get the Providers mode.
    @return the providers mode.
    */
    public synchronized int getMode() {
        return(mode);
    }

    /**
     * Returns the one-based position of the last provider whose upper-cased name is SUN, contains
     * both SUN and RSA, or contains IBM, and 0 when none matches. For example, [SUN, SunRsaSign,
     * SunEC] gives 2 because SunEC has no RSA. Inserting at index+1 then places new providers
     * directly after that match.
     */
    private synchronized int findInsertionIndex() {

        Provider[] theProviders = Security.getProviders();

        int index = 0;
        for(int i=0;i<theProviders.length;i++) {
            String providerName=theProviders[i].getName().toUpperCase();
            // Later matches overwrite index, so the last match in list order wins.
            if("SUN".equals(providerName))
                index = i + 1;
            else if((providerName.indexOf("SUN") != -1) &&
                (providerName.indexOf("RSA") != -1))
                index = i + 1;
            else if(providerName.indexOf("IBM") != -1)
                index = i + 1;
        }
        return(index);
    }

    private void initSecureRandom() {
        // The returned instance is discarded; only the effect of the call is wanted here.
        Entrust.getDefaultSecureRandomInstance();
    }

    /**
     * Removes the TrustManagerFactory and KeyManagerFactory entries from the registered Entrust
     * provider, so lookups of those services never resolve to it.
     */
    private synchronized void removeFactoryEntries() {
        Provider provider = Security.getProvider("Entrust");
        if (provider != null) {
            provider.remove("TrustManagerFactory.PKIX");
            provider.remove("TrustManagerFactory.X509");
            provider.remove("TrustManagerFactory.SunX509");
            provider.remove("TrustManagerFactory.IbmX509");
            provider.remove("KeyManagerFactory.X509");
            provider.remove("KeyManagerFactory.SunX509");
            provider.remove("KeyManagerFactory.IbmX509");
        }
    }

    /**
        Check the signatures of the Toolkit JAR files, once.
    */
    public static void checkToolkitIntegrity()
    {
        // Callers serialize here, so verifyToolkitJars runs at most once at a time and concurrent
        // callers wait for its outcome.
        synchronized (lock)
        {

            if (integrityChecked)
            {
                return;
            }
            traceLog.trace("Running Self-Integrity Check (JAR signature verification)");
            // Any exception propagates to the caller before the flag is set, so the check runs
            // again on the next call.
            ToolkitSignatureCheck2Impl.verifyToolkitJars();
            integrityChecked = true;

            traceLog.trace("Self-Integrity Check PASSED");
        }
    }

    /**
        Opens the Toolkit JAR files that make up the cryptographic module.

        @return the JARs that are part of the toolkit.
    */
    public static JarFile[] getToolkitCryptoJarFiles()
    {
        // A missing module JAR is fatal when FIPS mode is in effect
        if ((integrityFailure != null) &&
            (SecurityEngine.isInFIPSMode () || (SecurityEngine.getState() == 1)))
        {
            // Missing optional JARs are tolerated unless the engine is in FIPS mode or reports
            // state 1. In that case the first recorded failure is rethrown, the same exception
            // object each time.
            throw integrityFailure;
        }

        Iterator<URL> iter = toolkitJarUrls.iterator();
        int i = 0;
        // Sized from the URL set, so it holds one entry per distinct JAR found, in the set's
        // insertion order.
        JarFile[] jarFiles = new JarFile[toolkitJarUrls.size()];
        while (iter.hasNext())
        {
            URL url  = iter.next();
            JarFile jarFile = null;
            try
            {
                // Opened with privileges; the caller receives these JarFile objects, and this
                // method does not close them.
                jarFile = AccessController.doPrivileged(new JarFileOpener(url));
            } catch (PrivilegedActionException ex)
            {
                throw new SecurityException("Unable to connect to Toolkit JAR file '" + url + "'", ex);
            }
            jarFiles[i++] = jarFile;
        }
        return jarFiles;
    }

    public static void
    assertVeryStrongCryptoAllowed() {
	// alg names the step in progress so that the exception reports which algorithm failed.
	String alg = null;
	try {
	    alg = "AES 256-bit";
	    // Each step only initializes a cipher with a key of the stated size. No data is processed,
	    // so what is tested is whether the key is accepted.
	    Cipher c=Cipher.getInstance(AlgorithmID.CipherAlgs.id_aes256_CBC.getJCAAlgName(),"Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(aes256Key,
				     AlgorithmID.CipherAlgs.id_aes256_CBC.getJCAKeyName()));

	    alg = "CAST128 128-bit";
	    c=Cipher.getInstance(AlgorithmID.CipherAlgs.cast5CBC.getJCAAlgName(),"Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(key128,
				     AlgorithmID.CipherAlgs.cast5CBC.getJCAKeyName()));

	    alg = "CAST3 64-bit";
	    c=Cipher.getInstance(AlgorithmID.CipherAlgs.cast3CBC.getJCAAlgName(),"Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(key64,
				     AlgorithmID.CipherAlgs.cast3CBC.getJCAKeyName()));

	    alg = "DES 56-bit";
	    c=Cipher.getInstance(AlgorithmID.CipherAlgs.desCBC.getJCAAlgName(),"Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(desKey,
				     AlgorithmID.CipherAlgs.desCBC.getJCAKeyName()));

	    alg = "DESede 168-bit";
	    c=Cipher.getInstance(AlgorithmID.CipherAlgs.des_EDE3_CBC.getJCAAlgName(),"Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(desEdeKey,
				     AlgorithmID.CipherAlgs.des_EDE3_CBC.getJCAKeyName()));

	    alg = "IDEA 128-bit";
	    c=Cipher.getInstance(AlgorithmID.CipherAlgs.ideaCBC.getJCAAlgName(),"Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(key128,
				     AlgorithmID.CipherAlgs.ideaCBC.getJCAKeyName()));

	    // RC2 and RC4 reuse the 32-byte buffer, testing 256-bit keys.
	    alg = "RC2 256-bit";
	    c=Cipher.getInstance(AlgorithmID.CipherAlgs.rc2CBC.getJCAAlgName(),"Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(aes256Key,
				     AlgorithmID.CipherAlgs.rc2CBC.getJCAKeyName()));

	    alg = "RC4 256-bit";
	    c=Cipher.getInstance(AlgorithmID.CipherAlgs.rc4.getJCAAlgName(),"Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(aes256Key,
				     AlgorithmID.CipherAlgs.rc4.getJCAKeyName()));

	    alg = "Rijndael 256-bit";
	    c=Cipher.getInstance("Rijndael","Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(aes256Key,"Rijndael"));

	    alg = "Rijndael-256 256-bit";
	    // Differs from the previous step only in the cipher name; both steps use the same 32-byte
	    // Rijndael key.
	    c=Cipher.getInstance("Rijndael-256","Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(aes256Key,"Rijndael"));

	    alg = "AES key wrap 256-bit";
	    c=Cipher.getInstance("AesKeyWrap","Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new SecretKeySpec(aes256Key,"AES"));

	    alg = "RSA 4096-bit";
	    c=Cipher.getInstance("RSA","Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new RSAPublicKey(new BigInteger(1,rsaModulus),
				    new BigInteger(1,rsaPublicExponent)));
	    // Both directions are initialized, so the public and private key sizes are each checked.
	    c.init(Cipher.DECRYPT_MODE,
		   new RSAPrivateKey(new BigInteger(1,rsaModulus),
				     new BigInteger(1,rsaPrivateExponent)));

	    alg = "Elgamal 2048-bit";
	    c=Cipher.getInstance("ElGamal","Entrust");
	    c.init(Cipher.ENCRYPT_MODE,
		   new DHPublicKey(new BigInteger(1,dhPublicValue),
				   new DHParameterSpec(new BigInteger(1,dhPrime),new BigInteger(1,dhBase))));
	    // The private-key spec reuses the same prime and base as the public one, so both halves
	    // are checked against one group.
	    c.init(Cipher.DECRYPT_MODE,
		   new DHPrivateKey(new BigInteger(1,dhPrivateValue),
				    new DHParameterSpec(new BigInteger(1,dhPrime),new BigInteger(1,dhBase))));
	} catch (InvalidKeyException ex) {
            // A restricted JCE policy raises InvalidKeyException for an oversized key, so this is
            // reported as a strength limit on the named algorithm rather than as a provider fault.
            throw new VeryStrongCryptoNotPermittedException(alg);
	} catch (SecurityException ex) {
            throw new VeryStrongCryptoNotPermittedException(alg);
	} catch (NoSuchProviderException ex) {
	    // NoSuchProviderException means no provider named Entrust is registered, for example
	    // before setProviders or in MODE_STATIC without one.
	    throw new EntrustProviderMissingException();
	} catch (NoSuchAlgorithmException ex) {
	    // A registered provider that lacks an expected algorithm or padding is treated as altered.
	    throw new EntrustProviderTamperedException("Cipher", ex);
	} catch (NoSuchPaddingException ex) {
	    throw new EntrustProviderTamperedException("Cipher", ex);
	}
    }
}
