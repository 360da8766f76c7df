package com.solrator.toolkit.security.crypto.signature;

/**
 * SHA-256 with RSA signature algorithm. Implements the 'SHA256withRSA' signature algorithm with the RSA public key cryptography
 * algorithm.
 * 
 * @see RsaSignature
 */
public final class Sha256RsaSignature
    extends RsaPkcs1v1_5Signature
{
    public Sha256RsaSignature()
    {
        super(
            "SHA256withRSA",
            true, 
            "com.solrator.toolkit.security.crypto.rsa.S",
            "com.solrator.toolkit.security.crypto.rsa.D",
            "com.solrator.toolkit.security.crypto.rsa.s" );
    }
}
