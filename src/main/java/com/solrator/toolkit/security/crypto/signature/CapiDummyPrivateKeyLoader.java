package com.solrator.toolkit.security.crypto.signature;

import java.security.PrivilegedExceptionAction;

/**
 * Privileged action to load the CAPI Dummy Private Key.
 */
final class CapiDummyPrivateKeyLoader
    implements PrivilegedExceptionAction<Class<?>>
{
    @Override
    public Class<?> run()
        throws Exception
    {
        // Throws ClassNotFoundException when the class is absent; doPrivileged passes it on
        // wrapped in PrivilegedActionException.
        return Class.forName( "com.solrator.toolkit.credentials.CapiDummyPrivateKey" );
    }
}
