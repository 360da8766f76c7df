package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.dsa.DSAPrivateKey;
import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;

/**
 * Represents a confined DSA private key from which the key components are obtainable.
 */
final class ExportableConfinedDsaPrivateKey extends DsaConfinedPrivateKey implements ConfinedPrivateKey.Exportable
{
    //
    // class constants
    //
    private static final long serialVersionUID = 0L;


    /**
     * Constructs a confined DSA private key using the specified obfuscated parts.
     *
     * @param keyParts The hidden (obfuscated) components of this private key.
     * @param usage The key that binds approved usages to this private key.
     * @throws InvalidKeyException If the components have invalid values.
     */
    ExportableConfinedDsaPrivateKey(byte[][] keyParts, KeyUsage usage) throws InvalidKeyException
    {
        // The parts are held as given, not copied, and must be combinable; the constructor parses
        // them once to obtain the parameters.
        super(keyParts, usage);
        final byte[] combined = combineParts(this.keyParts);
        // Only the parameters are kept; the decoded key and the combined bytes are discarded and
        // wiped.
        try { this.params = new DSAPrivateKey(combined).getParams(); }   // might throw InvalidKeyException
        finally { SecureUtils.wipe(combined); }
    }
    

    /**
     * {@inheritDoc}
     */
     @Override
     public byte[][] getObfuscated() { return this.keyParts; }


     /**
      * {@inheritDoc}
      */     
     @Override
     public ConfinedPrivateKey toUnexportableInstance() { return new UnexportableConfinedDsaPrivateKey(this); }
}
