package com.solrator.toolkit.security.crypto.dsa;

/**
 * This class implements the algorithm NONEwithDSA using a PKCS#11 DSA private key.
 *
 * <p>The class name is looked up by reflection.</p>
 */
final class f extends Pkcs11DsaSignatureImpl
{
    /** 
     * Constructs an instance that implements NONEwithDSA.
     */
    f() { super(null); }
}
