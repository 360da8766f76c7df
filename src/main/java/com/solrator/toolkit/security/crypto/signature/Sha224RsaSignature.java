package com.solrator.toolkit.security.crypto.signature;

/**
 * SHA-224 with RSA signature algorithm. Implements the 'SHA224withRSA' signature algorithm with the RSA public key cryptography
 * algorithm.
 * 
 * @see RsaSignature
 */
public final class Sha224RsaSignature
    extends RsaPkcs1v1_5Signature
{
    public Sha224RsaSignature()
    {
        // The third implementation class name is null here, while the SHA-256, 384 and 512
        // variants each supply one.
        super(
            "SHA224withRSA",
            true, 
            "com.solrator.toolkit.security.crypto.rsa.RsaSha224LegacySignature",
            "com.solrator.toolkit.security.crypto.rsa.RsaSha224PrefixSignature",
            null );
    }
}
