package com.solrator.toolkit.security.crypto.signature;

/**
 * SHA-384 with RSA signature algorithm. Implements the 'SHA384withRSA' signature algorithm with the RSA public key cryptography
 * algorithm.
 * 
 * @see RsaSignature
 */
public final class Sha384RsaSignature
    extends RsaPkcs1v1_5Signature
{
    public Sha384RsaSignature()
    {
        // Same argument layout as the SHA-256 variant; only the algorithm name and the three
        // implementation class names differ.
        super(
            "SHA384withRSA",
            true,  
            "com.solrator.toolkit.security.crypto.rsa.Sha384RsaSignatureImpl",
            "com.solrator.toolkit.security.crypto.rsa.RsaSha384PrefixSignature",
            "com.solrator.toolkit.security.crypto.rsa.CapiSha384Signature" );
    }
}
