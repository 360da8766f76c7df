package com.solrator.toolkit.security.crypto.dsa;

/**
 * This class implements the algorithm NONEwithDSA using a CAPI DSA private key.
 *
 * <p>The class name is looked up by reflection.</p>
 */
final class c extends CapiDsaSignatureImpl
{
    /** 
     * Constructs an instance that implements NONEwithDSA.
     */
    c() { super(null); }
}
