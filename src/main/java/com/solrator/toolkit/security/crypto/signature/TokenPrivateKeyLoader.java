package com.solrator.toolkit.security.crypto.signature;

import java.security.PrivilegedExceptionAction;

/**
 * Privileged action to load the Token Private Key.
 */
final class TokenPrivateKeyLoader
    implements PrivilegedExceptionAction<Class<?>>
{
    @Override
    public Class<?> run()
        throws Exception
    {
        // When the class is missing, doPrivileged surfaces the ClassNotFoundException as a
        // PrivilegedActionException.
        return Class.forName( "com.solrator.toolkit.credentials.TokenPrivateKey" );
    }
}
