package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.pkcs11.SymmetricKeyType;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * AES with a fixed 16-byte block size.
 */
final class z extends BlockCipherBase
{
	/**
	 * The block size is 16 bytes for every AES key length, so one constructor serves 128-, 192-
	 * and 256-bit keys.
	 */
	z()
	{
		super(16, SymmetricKeyType.AES);
	}
	
	/** {@inheritDoc} */
	@Override
	long getMechanismCode()
	{
		// Any mode other than CBC maps to the ECB mechanism; the padding setting matters only for
		// CBC.
		if(mode != BlockMode.CBC)
		{
			// As hex, the codes are 0x1081 (ECB), 0x1082 (CBC) and 0x1085 (CBC with padding). Any
			// mode other than CBC lands here.
			return 4225L; // CKM_AES_ECB
		}
		else if(padding == PaddingScheme.PKCS5)
		{
			return 4229L; // CKM_AES_CBC_PAD
		}
		else
		{
			// Without padding, CBC input must be a whole number of 16-byte blocks.
			return 4226L; // CKM_AES_CBC
		}
	}

	/**
	 * Reports the IV as "AES-IV" parameters taken only from the provider named in the call, not
	 * from whichever provider ranks first.
	 */
	@Override
	AlgorithmParameters engineGetParameters()
	{
		// With no IV set there are no parameters to report, so null is returned instead of an
		// empty object.
		if( null == iv )
	    {
	      return null;
	    }
		
		AlgorithmParameters params;
	    try
	    {
	      params = AlgorithmParameters.getInstance("AES-IV", "Entrust");
	    } catch (NoSuchAlgorithmException impossible1)
	    {
	      // The algorithm missing from the provider is treated as a tampered provider, separate
	      // from the provider itself being absent.
	      throw new EntrustProviderTamperedException(
	          "AlgorithmParameters", impossible1);
	    } catch (NoSuchProviderException impossible2)
	    {
	      // A missing provider is kept apart from a provider that lacks the algorithm.
	      throw new EntrustProviderMissingException();
	    }
	    
	    try
	    {
	      // IvParameterSpec copies the bytes, so later changes to iv do not reach the returned
	      // parameters.
	      params.init(new IvParameterSpec(iv));
	    }
	    catch (InvalidParameterSpecException impossible3)
	    {
	      // An IvParameterSpec is the spec AES-IV parameters accept, so failure here is treated as
	      // an internal logic error.
	      throw new EntrustLogicError(impossible3);
	    }
		
	    return params;
	}
}
