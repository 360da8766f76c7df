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
        // Extends RsaSignature directly, unlike the SHA variants, but passes the same name, flag
        // and three class names.
        super(
            "SSL/RSA",
            true, 
            "com.solrator.toolkit.security.crypto.rsa.RsaSsl3MdSignature",
            "com.solrator.toolkit.security.crypto.rsa.Pkcs11RsaSsl3Signature",
            "com.solrator.toolkit.security.crypto.rsa.CapiSsl3Md5Sha1Signature" );
    }
}
