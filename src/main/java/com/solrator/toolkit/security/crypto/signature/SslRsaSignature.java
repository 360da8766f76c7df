package com.solrator.toolkit.security.crypto.signature;

/**
 * SSL's RSA signature algorithm. Implements the 'SSL/RSA' signature algorithm with the RSA public key cryptography algorithm.
 * 
 * @see RsaSignature
 */
public final class SslRsaSignature
    extends RsaSignature
{
    public SslRsaSignature()
    {
        super(
            "SSL/RSA",
            true, 
            "com.solrator.toolkit.security.crypto.rsa.H",
            "com.solrator.toolkit.security.crypto.rsa.x",
            "com.solrator.toolkit.security.crypto.rsa.o" );
    }
}
