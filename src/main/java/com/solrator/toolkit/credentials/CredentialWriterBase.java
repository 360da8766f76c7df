/*
 * Defines the common contract for credential writers, which are driven through prepareWrite with
 * the source credential and then writeCredential to store it. Subclasses supply the writer type,
 * which isFileBased maps to file-backed storage, and may override describe, reset, canWrite and
 * getKeyGenerator, whose defaults do nothing or return null or false. A policy-check flag is
 * latched through applySetting and read by subclasses when checking client policy. Two static
 * helpers serve all writers: unmaskKey recovers raw key bytes by XOR with a hash-derived mask, and
 * getPbeAlgorithm maps a protection policy name to a PBE algorithm name.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.KeyException;

abstract class CredentialWriterBase
{
  // -----------------------------------------------------------------------------------------------------------------
  // Abstract
  // -----------------------------------------------------------------------------------------------------------------

  abstract CredentialWriterType getWriterType ();

  abstract void setPasswords (SecureStringBuffer oldpass, SecureStringBuffer newpass)
                                                            throws UserFatalException, UserBadPasswordException;

  abstract boolean isWritable ();

  abstract void prepareWrite (CredentialBase read) throws UserFatalException;

  abstract void writeCredential (CredentialEntry newsigner, EntrustCertTypeSettings settings, boolean confirmSigner) 
                                                                                          throws UserFatalException;
  
  // -----------------------------------------------------------------------------------------------------------------

  String describe (boolean detail)   { return null; }
  
  void reset ()   {}
  
  // Not all writers supply a key generator; null is returned by default
  KeyGenerationUtil getKeyGenerator (String sigalgv )  throws UserFatalException
  {
    return null;
  }
    
  // -----------------------------------------------------------------------------------------------------------------
  
  boolean isFileBased ()
  {
    // True only for the two file-backed writer types; every other type, including
    // STREAM_PROFILE_WRITER and ROAMING_WRITER, falls through to false.
    switch (getWriterType())
    { 
      case FILE_WRITER:
      case FILENAME_PROFILE_WRITER:
        return true;
    }
    return false;
  }
  
  /**
   * directory and baseName are package-visible and set by subclass constructors; they stay null
   * when a subclass sets neither, as ProfileFileWriter does for a name without .epf.
   */
  String getDirectory ()   { return directory; }
  
  String getBaseName ()    { return baseName; }

  // -----------------------------------------------------------------------------------------------------------------
  
  String directory;

  String baseName;

  boolean canWrite (CredentialBase forType)  { return false; }
  
  /**
   * Only a String equal to POLICY_CHECK_DISABLE has an effect; it sets the flag to true, and no
   * code here ever clears it. Other objects and other strings are ignored.
   */
  void applySetting (Object setting)
  {
    if (setting instanceof String)
    {
      if (((String)setting).equals(POLICY_CHECK_DISABLE))
        policyCheckDisabled = true;
    } 
  }
  
  boolean isPolicyCheckDisabled ()   { return policyCheckDisabled;  }
  
  private boolean policyCheckDisabled = false;

  /**
   * Fixed marker compared by exact, case-sensitive equality in applySetting.
   */
  private static final String POLICY_CHECK_DISABLE =
    "VGhpcyBzZXR0aW5nIHdpbGwgZGlzYWJsZSB0aGUgcm9hbWluZyBwb2xpY3kgY2hlY2tzIGZvciBUcnVlcGFzcyEh";

  // ---------------------------------------------------------------------------------------------------------------------
  // Common utility functions
  // ---------------------------------------------------------------------------------------------------------------------

  static byte[] unmaskKey (EntrustPrivateKey inkey) throws KeyException
  {
    ConfinedPrivateKey.Exportable confined;
    try
    {
      confined = (ConfinedPrivateKey.Exportable)inkey;  // downcast
    }
    catch (ClassCastException cce)
    { throw new RuntimeException("Logic Error: User keys must be all exportable Entrust private keys"); }
    
    byte[][] twoparts = confined.getObfuscated();
    
    ExtendedHasher eh = new ExtendedHasher();
    byte[] result = new byte[twoparts[1].length]; // result length is equal to length of key-save
    byte[] mask = null;
    
    try 
    {
      eh.setInput(twoparts[0]);
      // Exactly result.length mask bytes are requested, so the index stays in range of both mask
      // and the second part; a 32-byte saved key draws 32 mask bytes.
      mask = eh.getOutput(result.length,1);
      for(int ii = 0;ii < result.length; ii++)
      {
        // Masking with 0xFF XORs the unsigned values; the cast back to byte keeps the low eight
        // bits, so the result is a plain bytewise XOR.
        byte res = (byte)((mask[ii] &0xFF) ^ (twoparts[1][ii] &0xFF));
        
        result[ii] = res;
      }
    }
    finally
    { 
      // Runs whether or not hashing or the XOR loop completed, so the hasher state and mask are
      // cleared on failure as well as success.
      eh.wipe();
      
      // twoparts is not wiped as we are not the creator of the array
      SecureUtils.wipe(mask);
      
      mask = null; 
      eh = null;
    }
    return result;
  }


   // Maps a profile protection policy name to a PBE algorithm name
   // -------------------------------------------------------------------
   static String getPbeAlgorithm (String oldEncrypt) throws UserFatalException
   {
     // Matching ignores case, so "aes-gcm" and "AES-GCM" both give pbeWithSHA256AndAES-GCM; any
     // other name throws UserFatalException, and a null name throws NullPointerException at this
     // first comparison.
     if (oldEncrypt.equalsIgnoreCase("CAST"))
       return "pbeWithSHA1AndCAST5-CBC";
     if (oldEncrypt.equalsIgnoreCase("DES-CBC"))
       return "pbeWithSHA1AndDES-CBC";
     if (oldEncrypt.equalsIgnoreCase("TRIPLE-DES"))
       return "pbeWithSHA1AndDES-EDE3-CBC";
     if (oldEncrypt.equalsIgnoreCase("IDEA-CBC"))
       return "pbeWithSHA1AndIDEA-CBC";
     if (oldEncrypt.equalsIgnoreCase("AES-CBC"))
       return "pbeWithSHA256AndAES-CBC";
     if (oldEncrypt.equalsIgnoreCase("AES-GCM"))
       return "pbeWithSHA256AndAES-GCM";

     // Else is a problem
     throw new UserFatalException("The profile protection algorithm '" + oldEncrypt + "' is unknown. ");
   }

}
