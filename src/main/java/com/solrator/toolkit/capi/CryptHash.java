package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.lang.ref.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents an instance of a Hash Objects integer within the
 * CSP
 *
 * @see HashAlgorithms
 */
public class CryptHash extends CapiHandle
{
    /**
     * This tracks hash objects until they are destroyed or dropped after a non-busy error in
     * close().
     */
    private static Set<Reference<CapiHandle>> openHandles = new HashSet<Reference<CapiHandle>>();

    static void printDebugInfo(boolean printTrace)
    {
        printHandles(printTrace, openHandles, "CryptHash");
    }

    /**
     * Constructs a cryptographic hash object
     *
     * @param  provider (input) A CryptProvider object
     * @param  algorithm A HashAlgorithms value
     * @return a CryptHash instance that can be used to perform a hashing operation
     */
    public static CryptHash getHashInstance(CryptProvider provider,
                                            HashAlgorithms algorithm)
            throws CapiException
    {
        return JniCapi.createHash( provider, algorithm, null );
    }

    /**
     * hashSize is fixed at creation, and setHashValue checks against it. The field initializer "=
     * 0" runs before this body, so it does not overwrite the value.
     */
    CryptHash( long handle, CryptProvider provider, HashAlgorithms algorithm, int hashSize )
    {
        super( handle );
        registerHandle( openHandles, this );
        this.hashSize = hashSize;
        this.algorithm = algorithm;
        this.provider = provider;
    }

    /**
     * Closes the CryptHash.
     * The handle stays registered only if the native hash reported that it is busy.
     */
    @Override
    public void close()
    {
        // A zero handle means there is nothing to destroy.
        if( 0L != getHandle() )
        {
            try
            {
                JniCapi.destroyHash( this );
                unregisterHandle( openHandles, this, true );
            }
            catch( CapiException e )
            {
                // ERROR_BUSY keeps the hash registered, so it still shows up in tracking. Any
                // other failure drops it, just as a successful destroy does.
                if( e.getSystemError() != Error.ERROR_BUSY )
                    unregisterHandle( openHandles, this, true );
            }
        }
    }

    private int hashSize = 0;
    private HashAlgorithms algorithm;
    private CryptProvider provider;

    /**
     * Returns the size of the hash in bytes
     *
     * @return the size of the hash
     */
    public int getHashSize()
    {
        // Even plain field getters check that crypto operations are allowed before returning.
        SecurityEngine.assertCryptoOperationsAllowed();
        return hashSize;
    }

    /**
     * Returns the CryptProvides used to initialize this CryptHash
     *
     * @return the crypt provider used to initialize this crypthash
     */
    public CryptProvider getProvider()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return provider;
    }

    /**
     * Returns the algorithm used to initialize this hash
     *
     * @return the algorithm used to initialize this hash
     */
    public HashAlgorithms getAlgorithm()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return algorithm;
    }

    /**
     * Adds data to a hash object.
     *
     * The hash is computed over octets 0 inclusive to nLen
     * exclusive of pData
     * @param pData the plain text to hash
     * @param nOffset the starting octet to start hashing from
     * @param nLen the number of octets to be hashed
     */
    public void update(byte[] pData, int nOffset, int nLen)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.hashData( this, pData, nOffset, nLen, 0 );
    }

    /**
     * Obtains the value of a hash
     *
     * @return a byte array containing the hash value
     */
    public byte[] getHashValue()
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getHashParam( this,  com.solrator.toolkit.capi.HashParam.HP_HASHVAL );
    }

    /**
     * Manually sets the hash value.
     * The Hash value must be the same size as the value returned
     * by {@link #getHashSize()}
     *
     * @param data the byte array with the desired hash value
     */
    public void setHashValue(byte[] data)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        // A null array fails here. If hashSize is 20, a 16-byte array is rejected before the
        // native call.
        if(data.length != hashSize)
            throw new CapiException("Given hash length does not match hash length required by CAPI");

        JniCapi.setHashParam( this, com.solrator.toolkit.capi.HashParam.HP_HASHVAL, data );
    }

     /**
     * Signs a hash object
     *
     * @return a byte array containing the signature
     */
    public byte[] getSignedHash()
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        try
        {
            return JniCapi.signHash(this, com.solrator.toolkit.capi.KeySpec.AT_SIGNATURE, 0 );
        }
        catch(CapiException e)
        {
            // Any other error is rethrown unchanged. If the key-exchange attempt also fails, its
            // exception is the one that propagates.
            Error systemError = e.getSystemError();
            // fall back to the key exchange key when no signature key is available
            if( systemError == Error.NTE_BAD_KEYSET || systemError == Error.NTE_NO_KEY )
                return JniCapi.signHash(this, com.solrator.toolkit.capi.KeySpec.AT_KEYEXCHANGE, 0 );

            throw e;
        }
    }
}
