package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * This is the abstract class for the implementations of DSA signature algorithms.
 */
public abstract class DsaSignature extends DigitalSignature
{
    /**
     * Obtains the specified implementation of <code>DigitalSignatureImpl</code> that this <code>DigitalSignature</code> subclass should use.
     * 
     * @param implClassName The name of the implementation class.
     * @return The <code>DigitalSignatureImpl</code> this <code>DigitalSignature</code> subclass should use.
     * @throws RuntimeException If the implementation could not be loaded.
     */
    @Override
    protected final DigitalSignatureImpl getDigitalSignatureImpl(String implClassName) throws RuntimeException
    {
        // All DSA variants, including the PKCS#11 and CAPI ones, are instantiated through the same
        // reflective loader.
        return SoftDsaSignatureImpl.loadImpl(implClassName);
    }

    
    /**
     * Constructs an <code>DigitalSignature</code> using the specified information about a signature algorithm.
     * 
     * @param signatureAlgName The Java algorithm name of the signature algorithm.
     * @param defaultPrng True if this signature algorithm sub-class will use a default PRNG.
     * @param softImplName The name of the class that implements this signature algorithm in software.
     * @param pkcs11ImplName The name of the class that implements this signature algorithm using keys/tokens from a PKCS#11 device.
     * @param capiImplName The name of the class that implements this signature algorithm using keys from a Microsoft CAPI device.
     */
    DsaSignature(String signatureAlgName, boolean defaultPrng, String softImplName, String pkcs11ImplName, String capiImplName)
    {
        // The three names are resolved by reflection, so renaming or moving an implementation
        // class breaks loading at run time, not at compile time.
        super(signatureAlgName, defaultPrng, softImplName, pkcs11ImplName, capiImplName);
    }
}
