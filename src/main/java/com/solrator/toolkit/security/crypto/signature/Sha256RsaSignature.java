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
        // Arguments are the algorithm name, a flag, then three implementation classes given as
        // fully qualified name strings rather than class references.
        super(
            "SHA256withRSA",
            true, 
            "com.solrator.toolkit.security.crypto.rsa.Sha256RsaSignatureImpl",
            "com.solrator.toolkit.security.crypto.rsa.RsaSha256PrefixSignature",
            "com.solrator.toolkit.security.crypto.rsa.CapiSha256Signature" );
    }
}
