package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.CryptHash;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

public final class Ssl3ShaMd5Capi extends CapiDigest
{  
	public Ssl3ShaMd5Capi()
	{
		// The base class creates the combined hash object; separate SHA-1 and MD5 objects collect
		// the data, and the combined value is set from them.
		super("SSL3-SHAMD5CAPI", HashAlgorithms.CALG_SSL3_SHAMD5);
	}
	
    /**
     * Frees the CryptHash objects of this message digest.
     */
	@Override
    public void closeHash()
    {
    	super.closeHash();
    	// The extra objects may be null if createCapiHash never ran or failed midway.
    	if(this.sha1Hash != null)
    	{
    		this.sha1Hash.close();
    	}
    	if(this.md5Hash != null)
    	{
    		this.md5Hash.close();
    	}
    }

    /**
     * Creates the CAPI hash objects.
     * 
     * @param provider The provider to use to create the hash.
     * @throws CapiException Thrown if the hash cannot be created.
     */
	@Override
    public void createCapiHash(CryptProvider provider) throws CapiException
    {
        super.createCapiHash(provider);
        
        // Created after the base hash, so a failure in the base leaves these two unset.
        this.sha1Hash =
        	CryptHash.getHashInstance(provider, HashAlgorithms.CALG_SHA);
        this.md5Hash =
        	CryptHash.getHashInstance(provider, HashAlgorithms.CALG_MD5);
    }
	
	@Override
    protected void engineUpdate(byte input)
    {
        resetIfNeeded2();
        
        byte[] inputBuf = new byte[1];
        inputBuf[0] = input;
        
        try
        {
            this.sha1Hash.update(inputBuf, 0, inputBuf.length);
            this.md5Hash.update(inputBuf,0, inputBuf.length);
        }
        catch (CapiException impossible1)
        {
            throw new SecurityException("Failed to update message digest",
            			impossible1);
        }
    }
	
    @Override
    protected void engineUpdate(byte[] input, int offset, int len)
    {
        resetIfNeeded2();
        
        try
        {
            sha1Hash.update(input,offset,len);
            md5Hash.update(input,offset,len);
        }
        catch (CapiException impossible1)
        {
            throw new SecurityException("Failed to update message digest",
    			impossible1);
        }
    }
    
    @Override
    protected final byte[] engineDigest()
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
        resetIfNeeded2();
        byte[] hashBytes = null;
        try
        {
            // Each object is closed right after its value is read; engineReset must recreate them
            // before the next update or digest.
            byte[] sha1Data = this.sha1Hash.getHashValue();
            this.sha1Hash.close();
            byte[] md5Data = this.md5Hash.getHashValue();
            this.md5Hash.close();
            
            hashBytes = new byte[md5Data.length + sha1Data.length];
            System.arraycopy(md5Data,0,hashBytes,0,md5Data.length);
            System.arraycopy(sha1Data,0,hashBytes,md5Data.length,sha1Data.length);
            
            // store the combined value in the SSL3 SHA/MD5 hash object
            super.getHash().setHashValue(hashBytes);
        } catch(CapiException e)
        {
            throw new SecurityException("Failed to retrieve message digest", e);
        }
        // Uses its own flag because the base class flag and reset method are private; digest
        // closes the parts, so the next update must rebuild them.
        needsReset2 = true;
        return hashBytes;
    }
    
    @Override
    protected void engineReset()
    {
    	// close all hash objects and recreate them with the same provider
        CryptProvider lastProvider = this.sha1Hash.getProvider();
        // Closes the combined object and both parts, and createCapiHash then rebuilds all three,
        // so none is left stale.
        this.closeHash();
        try
        {
            createCapiHash(lastProvider);
        } catch(CapiException e)
        {
            throw new SecurityException("Could not reset digest", e);
        }
        needsReset2 = false;
    }

    private void resetIfNeeded2()
    {
        if(this.needsReset2)
        {
            engineReset();
        }
    }

	private CryptHash sha1Hash;
	private CryptHash md5Hash;
    private boolean needsReset2;
}
