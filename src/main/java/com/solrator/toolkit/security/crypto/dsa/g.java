package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * This class implements the algorithm SHA1withDSA using a PKCS#11 DSA private key.
 *
 * <p>The class name is looked up by reflection.</p>
 */
final class g extends Pkcs11DsaSignatureImpl
{
    /** 
     * Constructs an instance that implements SHA1withDSA.
     */
    g() { super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1); }
}
