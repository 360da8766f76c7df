package com.solrator.toolkit.security.crypto.signature;

/**
 * SHA-512 with RSA signature algorithm. Implements the 'SHA512withRSA' signature algorithm with the RSA public key cryptography
 * algorithm.
 * 
 * @see RsaSignature
 */
public final class Sha512RsaSignature
    extends RsaPkcs1v1_5Signature
{
    public Sha512RsaSignature()
    {
        // Same argument layout as the SHA-256 variant; only the algorithm name and the three
        // implementation class names differ.
        super(
            "SHA512withRSA",
            true, 
            "com.solrator.toolkit.security.crypto.rsa.Sha512RsaSignatureImpl",
            "com.solrator.toolkit.security.crypto.rsa.RsaSha512PrefixSignature",
            "com.solrator.toolkit.security.crypto.rsa.CapiSha512Signature" );
    }
}
