package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * This class implements the algorithm SHA1withDSA using a software DSA private key.
 *
 * <p>The class name is looked up by reflection.</p>
 */
final class j extends SoftDsaSignatureImpl
{
    /** 
     * Constructs an instance that implements SHA1withDSA.
     */
    j() { super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1); }
}
