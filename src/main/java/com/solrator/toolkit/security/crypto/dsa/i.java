package com.solrator.toolkit.security.crypto.dsa;

/**
 * This class implements the algorithm NONEwithDSA using a software DSA private key.
 *
 * <p>The class name is looked up by reflection.</p>
 */
final class i extends SoftDsaSignatureImpl
{
    /** 
     * Constructs an instance that implements NONEwithDSA.
     */
    i() { super(null); }
}
