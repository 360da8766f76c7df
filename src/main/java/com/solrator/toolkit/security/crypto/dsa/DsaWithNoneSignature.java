package com.solrator.toolkit.security.crypto.dsa;

/**
 * This class represents the signature algorithm "NONEwithDSA".
 *
 * <p>"NONEwithDSA" can be used to generate and verify signatures using 
 * the DSA signature algorithm over a message which is already hashed (i.e. is a digest).</p>
 */
public final class DsaWithNoneSignature extends DsaSignature
{
    /** 
     * Constructs a DSA signature algorithm with no digest operation.
     */
    public DsaWithNoneSignature()    
    {
        // No default PRNG is requested here, unlike SHA1withDSA; the class names must match the
        // package classes i, f and c.
        super("NONEwithDSA", false, "com.solrator.toolkit.security.crypto.dsa.i", "com.solrator.toolkit.security.crypto.dsa.f", "com.solrator.toolkit.security.crypto.dsa.c");
    }
}
