package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.credentials.CapiDsaPrivateKey;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.provider.EntrustDSA;

import java.math.BigInteger;

/**
 * DSA signing through MS-CAPI. The hash is computed inside CAPI with the signing key's provider,
 * and verification is always refused.
 */
public class DsaCapi extends EntrustDSA
{
  CryptProvider cryptProvider;
  CryptKey cryptKey;

  /**
   * The CAPI DSA private key used for signing.
   */
  CapiDsaPrivateKey capiPrivateKey;

  /**
   * The following CAPI digest instance is used to wrap the CAPI functions
   * necessary to compute the signature of the data handed to this signature
   * algorithm implementation.
   */
  CapiDigest capiDigest;

  /**
   * This is required when a Dummy CryptKey wrappers the key.  This holds
   * the information used to retrieve the signing key from CAPI.
   */
  CryptKeyProvInfo keyProvInfo;

  /**
   * The following byte array holds a copy of the hash that has been signed
   * by the CAPI crypto module.
   */
  byte[] digestBytes;

  /**
   * Keep track of whether capiDigest.createCapiHash has been called, so that it only
   * gets called once.
   */
  boolean capiHashStarted;

  /**
   * A dummy key is first resolved to a real CAPI key through its provider info. Only a
   * CapiDsaPrivateKey is accepted afterwards.
   */
  @Override
  protected void engineInitSign(java.security.PrivateKey key)
    throws java.security.InvalidKeyException
  {
    keyProvInfo = null;
    if (key instanceof CapiDummyPrivateKey)
    {
      // keyProvInfo is kept after the handles are released, so that ensureCapiInitialized can
      // reopen the provider and key later.
      keyProvInfo = ((CapiDummyPrivateKey) key).getCryptKeyProvInfo();
      try
      {
        cryptProvider = CryptProvider.getInstance(keyProvInfo.getContainerName(),
                                                  keyProvInfo.getProviderName(),
                                                  keyProvInfo.getProviderType(),
                                                  keyProvInfo.getFlags());
        cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);
        key = CapiPrivateKey.getInstance((cryptKey));

      }
      catch (CapiException ce)
      {
        releaseCapi();
        throw new java.security.InvalidKeyException("Could not retrieve key information from CAPI: " +
                                                    ce.getMessage());
      }
    }

    // For a dummy key, this checks the key obtained from CAPI rather than the original argument.
    if (key instanceof CapiDsaPrivateKey)
    {
      capiPrivateKey = (CapiDsaPrivateKey) key;
    }
    else
    {
      releaseCapi();
      throw new java.security.InvalidKeyException("Private key is not a CAPI DSA key");
    }

    try
    {
      // The name must resolve to a CapiDigest, or the cast fails. Both failures become
      // SecurityException.
      capiDigest = (CapiDigest) com.solrator.toolkit.util.SecureUtils.getEntrustMessageDigest(
        "SHA1CAPI");
    }
    catch (java.security.NoSuchAlgorithmException e)
    {
      throw new java.lang.SecurityException(
        "The Entrust JCA/JCE cryptographic service provider has been tampered with: An " +
        "implementation for a supported message digest algorithm could not be found: " +
        e.toString());
    }
    catch (java.lang.ClassCastException e)
    {
      throw new java.lang.SecurityException(
        "The Entrust JCA/JCE cryptographic service provider has been tampered with: " +
        "Expecting a MS-CAPI message digest instance: " + e.toString());
    }
    finally
    {
      // Runs even on success. It closes the provider and key opened above and clears cryptKey, so
      // ensureCapiInitialized reopens them from keyProvInfo.
      releaseCapi();
    }

    try
    {
      // The CAPI hash is created at init time. Later calls are no-ops until releaseCapi clears
      // capiHashStarted.
      ensureCapiInitialized();
    }
    catch (CapiException cse)
    {
      releaseCapi();
      throw new java.security.InvalidKeyException(
        "Unable to get message digest for given private key: " +
        cse.getMessage()
        );
    }
  }

  /**
   * Signs the data hashed so far by CAPI and returns the signature in ASN.1 format.
   */
  @Override
  protected byte[] engineSign()
    throws java.security.SignatureException
  {
    try
    {
      // Creates the hash if nothing was updated since the last sign or release, so signing empty
      // input still works.
      ensureCapiInitialized();
    }
    catch (CapiException cse)
    {
      throw new java.security.SignatureException(
        "Could not initialize hashing in CAPI: " +
        cse.getMessage()
        );
    }

    try
    {
      digestBytes = capiDigest.getHash().getHashValue();
      byte[] tmpSignature = capiDigest.getHash().getSignedHash();
      // 40 bytes is s followed by r, 20 bytes each. Any other length is rejected.
      if (tmpSignature.length != 40)
      {
        throw new java.security.SignatureException(
          "Signed data returned from CAPI device has incorrect length");
      }

      // CAPI returns s and r in big-endian format.
      byte[] rBytes = new byte[20];
      // r is the second half, from offset 20.
      System.arraycopy(tmpSignature, 20, rBytes, 0, 20);

      byte[] sBytes = new byte[20];
      System.arraycopy(tmpSignature, 0, sBytes, 0, 20);

      // Get the signature in ASN.1 format
      return RStoASN1(new BigInteger(1, rBytes), new BigInteger(1, sBytes));
    }
    catch (com.solrator.toolkit.exceptions.CapiException cse)
    {
      throw new java.security.SignatureException(
        "Could not sign message digest: " +
        cse.toString()
        );
    }
    finally
    {
      // Releasing clears capiHashStarted, so the next update or sign starts a new CAPI hash.
      releaseCapi();
    }
  }

  @Override
  protected final void engineInitVerify(java.security.PublicKey key)
  throws java.security.InvalidKeyException
  {
    throw new java.security.InvalidKeyException(
      "Signature verification through CAPI is not supported");
  }

  @Override
  protected void engineUpdate(byte b)
  throws java.security.SignatureException
  {
    try
    {
      ensureCapiInitialized();
    }
    catch (CapiException cse)
    {
      throw new java.security.SignatureException(
        "Could not initialize hashing in CAPI: " +
        cse.getMessage()
        );
    }

    capiDigest.update(b);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len)
  throws java.security.SignatureException
  {
    try
    {
      ensureCapiInitialized();
    }
    catch (CapiException cse)
    {
      throw new java.security.SignatureException(
        "Could not initialize hashing in CAPI: " +
        cse.getMessage()
        );
    }

    capiDigest.update(b, off, len);
  }

  @Override
  protected final boolean engineVerify(byte[] _signature)
    throws java.security.SignatureException
  {
    throw new java.security.SignatureException("Signature verification is not supported");
  }

  /**
   * Returns the digest used for the last CAPI-based signature created by this
   * signature object.
   */
  @Override
  public final byte[] getDigest()
  {
    return digestBytes;
  }

  /**
   * This method first checks whether the hashing has been initialized.  If it
   * has not been initialized, this method creates a hash in CAPI and updates
   * capiHashStarted to show that it has been called.  Any calls to this method
   * after the hash has been initialized will not result in any further
   * processing.
   */
  void ensureCapiInitialized()
    throws CapiException
  {
    if (capiHashStarted)
      return;

    // Reopens the key only for dummy-key inits whose handles were released; a key passed in
    // directly keeps its provider.
    if (keyProvInfo != null && cryptKey==null)
    {
      cryptProvider = CryptProvider.getInstance(keyProvInfo.getContainerName(),
                                                keyProvInfo.getProviderName(),
                                                keyProvInfo.getProviderType(),
                                                keyProvInfo.getFlags());
      cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);
      capiPrivateKey = (CapiDsaPrivateKey)CapiPrivateKey.getInstance(cryptKey);
    }


    // The hash must belong to the signing key's provider, because the key later signs it inside
    // CAPI.
    capiDigest.createCapiHash(capiPrivateKey.getCryptProvider());
    capiHashStarted = true;
  }

  /**
   * Release jni resources. DsaCapi or any descendent must call this method
   * after calling ensureCapiInitialized
   */
  void releaseCapi()
  {
    // Closing the hash alone leaves capiDigest set, and ensureCapiInitialized creates a new hash
    // on it.
    if (capiDigest != null)
    {
      capiDigest.closeHash();
    }

    if (cryptKey != null)
    {
      cryptKey.close();
      cryptKey = null;
    }
    if (cryptProvider != null)
    {
      cryptProvider.close();
      cryptProvider = null;
    }

    capiHashStarted = false;
  }

}
