/*
 * Gives package code access to three native entry points, guarded by a permission check, after the
 * server-login JNI layer is set up at class load. Each static wrapper first checks UALPermission
 * through any installed SecurityManager and then calls native code. Both byte-array wrappers also
 * fetch the provider's default secure-random instance first and discard it.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.permissions.UALPermission;
import com.solrator.toolkit.security.provider.Entrust;

/**
 * JNI interface to native functions. 
 *
 */
final class NativeUtils {
	static
	{
		try {
			// Initializes only when this is not already done. A SecurityException thrown here
			// escapes the static initializer, so class loading fails with
			// ExceptionInInitializerError.
			if (!JniInitializer.isServerLoginInitialized()) {
				JniInitializer.initializeServerLogin();
			}
		} catch (SecurityException t) { throw t; }
	}

	private NativeUtils()
	{
	}

    static byte[] randomBytes()
        throws SecurityException
    {
		try {
			checkUALPermission();
		} catch (SecurityException t) { throw t; }
        Entrust.getDefaultSecureRandomInstance();
        return a();
    }
    
    /**
     * byteCount is passed on unchecked, so zero or negative values are left to the native side.
     */
    static byte[] randomBytesOfLength(int byteCount)
        throws SecurityException
    {
		try {
			checkUALPermission();
		} catch (SecurityException t) { throw t; }
        Entrust.getDefaultSecureRandomInstance();
        return a(byteCount);
    }

    static int getRandomInt()
        throws SecurityException
    {
		try {
			checkUALPermission();
		} catch (SecurityException t) { throw t; }
    	return b();
    }

    /* Native entry points; their names are bound by the native library. */
    private static native byte[] a();

    private static native byte[] a(int byteCount);

    private static native int b();

    /**
     * With no SecurityManager installed the check is skipped. A denial is rethrown as a new
     * SecurityException with the original as its cause.
     */
    private static void checkUALPermission() throws SecurityException
    {
    	try {
    		SecurityManager sm = System.getSecurityManager();
    		if (sm != null) {
    			sm.checkPermission(new UALPermission());
    		}
		} catch (SecurityException t) {
			throw new SecurityException("UALPermission is required", t);
		}
	}
}
