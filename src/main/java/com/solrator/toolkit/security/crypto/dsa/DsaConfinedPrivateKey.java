package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.dsa.DSAPrivateKey;
import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

/**
 * This class represents a confined private key for DSA signature algorithms.
 */
public abstract class DsaConfinedPrivateKey extends ConfinedPrivateKey implements DSAKey
{
    //
    // class constants
    //
    private static final long serialVersionUID = 0L;

    //
    // instance variables
    //
    transient byte[][] keyParts;
    /**
     * Set by subclasses after construction; null until then, so getParams() can return null.
     */
    DSAParams params;

    
    /**
     * Gets an instance of <code>DsaConfinedPrivateKey</code>, using the specified obfuscated parts, that can be exported (i.e. the confinement can be broken).
     *
     * @param keyParts The hidden (obfuscated) components of this private key.
     * @param usage The key that binds approved usages to this private key.
     * @return The new instance.
     * @throws InvalidKeyException If the key components could not be used to create an DSA private key instance.
     */
    public static ConfinedPrivateKey.Exportable getExportableInstance(byte[][] keyParts, KeyUsage usage) throws InvalidKeyException
    {
        // The constructor combines the parts once to read the domain parameters, so malformed
        // parts fail here rather than at first signing.
        return new ExportableConfinedDsaPrivateKey(keyParts, usage);
    }

    
    /**
     * Combines the specified DSA private key parts and returns the combined value. 
     * 
     * <p>For internal use only.</p>
     */
    static byte[] combineParts(byte[][] keyParts)
    {
        // The mask is as long as the second part: the hasher, seeded with the first part, is
        // stretched to that many bytes.
        ExtendedHasher hasher = new ExtendedHasher();
        // The result length always equals keyParts[1].length, whatever the length of keyParts[0].
        byte[] combined = new byte[keyParts[1].length];
        byte[] mask = null;
        try {
            // Get the mask
            hasher.setInput(keyParts[0]);
            mask = hasher.getOutput(combined.length, 1);
            // Combine the parts using the mask
            for (int i = 0; i < combined.length; i++) combined[i] = (byte) ((mask[i] & 0xFF) ^ (keyParts[1][i] & 0xFF));
            return combined;
        }
        finally {
            // The finally block wipes the hasher and mask on both return and exception, so no
            // intermediate key material outlives the call.
            hasher.wipe();
            hasher = null;
            SecureUtils.wipe(mask);
            mask = null;
        }
    }

    
    /**
     * Constructs a confined DSA private key.
     * 
     * <p>For internal use only.</p>
     */
    public DsaConfinedPrivateKey(byte[][] keyParts, KeyUsage usage)
    {
        super(usage);
        this.keyParts = keyParts;
    }

    
    /** 
     * {@inheritDoc}
     */
    @Override
    public final DSAParams getParams() { return this.params; }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public final String getAlgorithm() { return "DSA"; }

    
    /** 
     * {@inheritDoc}
     */
    @Override
    public final void destroyCriticalData()
    {
        // Guard makes a repeated call a no-op; the arrays are wiped in place, so any other holder
        // of the same keyParts array also loses them.
        if (this.keyParts != null) {
            SecureUtils.wipe(this.keyParts[0]);
            this.keyParts[0] = null;
            SecureUtils.wipe(this.keyParts[1]);
            this.keyParts[1] = null;
            this.keyParts = null;
        }
    }


    /**
     * Gets an iaik.security.dsa.DSAPrivateKey instance that represents this confined DSA private key.
     * 
     * @return The iaik.security.dsa.DSAPrivateKey.
     * @throws InvalidKeyException If this confined key could not be converted into an iaik.security.dsa.DSAPrivateKey.
     */
    final DSAPrivateKey toIaikPrivateKey() throws InvalidKeyException
    {
        // The combined encoding is plaintext key material; it is wiped in the finally block once
        // the IAIK key has been built from it.
        final byte[] combined = combineParts(this.keyParts);
        try { return new DSAPrivateKey(combined); }   // might throw InvalidKeyException
        catch (InvalidKeyException ex) { throw new InvalidKeyException("The Acme private key does not represent a properly encoded DSA private key", ex); }
        finally { SecureUtils.wipe(combined); }
    }
}
