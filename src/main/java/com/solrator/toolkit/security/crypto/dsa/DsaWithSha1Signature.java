package com.solrator.toolkit.security.crypto.dsa;

/**
 * This is the class for the SHA1 with DSA signature algorithm.
 */
public final class DsaWithSha1Signature extends DsaSignature
{
    /** 
     * Constructs a DSA signature with SHA1 digest operation.
     */
    public DsaWithSha1Signature()    
    {
        // The class names must match the package classes j, g and d.
        super("SHA1withDSA", true, "com.solrator.toolkit.security.crypto.dsa.j", "com.solrator.toolkit.security.crypto.dsa.g", "com.solrator.toolkit.security.crypto.dsa.d");
    }
}
