package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.CryptHash;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.MessageDigest;

/**
 * Digest backed by a CAPI hash object; createCapiHash must run before any update, digest or length
 * call, since hash starts null.
 */
public abstract class CapiDigest extends MessageDigest
{
    private CryptHash hash;
    private HashAlgorithms algorithm;
    /**
     * Set after a digest so the next update or digest first rebuilds the hash object instead of
     * adding to a finished one.
     */
    private boolean needsReset;

    CapiDigest(String algorithmName, HashAlgorithms algorithm)
    {
        super(algorithmName);
        this.algorithm = algorithm;
    }
    
    /**
     * Returns the CryptHash object for this message digest.
     * 
     * @return The CryptHash object.
     */
    public final CryptHash getHash()
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	return this.hash;
    }

    /**
     * Used internally to free the CryptHash object when we no longer need it.
     */
    public void closeHash()
    {
    	// Safe to call before createCapiHash or twice in a row as far as the null check goes; the
    	// field is not cleared.
    	if(hash != null)
    	{
    		hash.close();
    	}
    }

    /**
     * Creates the CAPI hash object.
     * 
     * @param provider The provider to use to create the hash.
     * @throws CapiException Thrown if the hash cannot be created.
     */
    public void createCapiHash(CryptProvider provider) throws CapiException
    {
        // Any algorithm outside this list is refused, so a subclass with another algorithm fails
        // at creation.
        if(algorithm == HashAlgorithms.CALG_SHA1 ||
           algorithm == HashAlgorithms.CALG_SHA_256 ||
           algorithm == HashAlgorithms.CALG_SHA_384 ||
           algorithm == HashAlgorithms.CALG_SHA_512 ||
           algorithm == HashAlgorithms.CALG_MD5 ||
           algorithm == HashAlgorithms.CALG_SSL3_SHAMD5)
        {
            hash = CryptHash.getHashInstance(provider,algorithm);
        } else {
        	throw new CapiException("This implementation only supports "+
        			"SHA1, SHA 256, SHA 384, SHA 512 and MD5 hashes with CAPI");
        }
    }

    protected void engineUpdate(byte input)
    {
        resetIfNeeded();
        // CAPI update takes an array, so a single byte is wrapped in a one-byte buffer.
        byte[] buffer = new byte[1];
        buffer[0] = input;
        try
        {
            hash.update(buffer, 0, 1);
        } catch(CapiException e)
        {
            throw new SecurityException("Failed to update message digest", e);
        }
    }

    protected void engineUpdate(byte[] input, int offset, int len)
    {
        resetIfNeeded();
        try
        {
            hash.update(input, offset, len);
        } catch(CapiException e)
        {
            throw new SecurityException("Failed to update message digest", e);
        }
    }

    protected byte[] engineDigest()
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
        resetIfNeeded();
        byte[] hashBytes = null;
        try
        {
            hashBytes = hash.getHashValue();
        } catch(CapiException e)
        {
            throw new SecurityException("Failed to retrieve message digest", e);
        }
        // Reset is deferred to the next update or digest, so the finished hash stays readable
        // through getHash until then.
        needsReset = true;
        return hashBytes;
    }

    protected void engineReset()
    {
        // The provider is read before close so the new hash is created with the same one.
        CryptProvider lastProvider = hash.getProvider();
        hash.close();
        try
        {
            createCapiHash(lastProvider);
        } catch(CapiException e)
        {
            throw new SecurityException("Could not reset digest", e);
        }
        needsReset = false;
    }

    private void resetIfNeeded()
    {
        if(needsReset)
        {
            engineReset();
        }
    }
        
    @Override
    protected final int engineGetDigestLength()
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	return hash.getHashSize();
    }
}
