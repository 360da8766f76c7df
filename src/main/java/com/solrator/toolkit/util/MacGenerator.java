/*
 * Computes a CBC-MAC: the data is zero-padded to a multiple of 8 bytes, encrypted in CBC mode with
 * a block cipher chosen by name, and only the final ciphertext block is returned. The two-argument
 * generate checks the name, supplies an all-zero IV and delegates to the four-argument one. That
 * one gets the raw cipher from SecureUtils.getCipher, pads the data with padToBlockSize and chains
 * the blocks. All methods are static and synchronized on the class, so concurrent calls run one at
 * a time.
 */
package com.solrator.toolkit.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class MacGenerator
{
   /**
    * These accepted names only select the matching raw CBC cipher; the key is used as given, with
    * no password-based derivation here.
    */
   public static final String ALG_STRING_3DES = "pbeWithSHA1AndDES-EDE3-CBC";
   public static final String ALG_STRING_DES = "pbeWithSHA1AndDES-CBC";
   public static final String ALG_STRING_CAST = "pbeWithSHA1AndCAST5-CBC";
   public static final String ALG_STRING_IDEA = "pbeWithSHA1AndIDEA-CBC";
   
   public static synchronized byte[] generate(String encAlgStr, Key key, 
                                              byte[] data, AlgorithmParameterSpec iv)
      throws NoSuchPaddingException, NoSuchAlgorithmException, 
      InvalidAlgorithmParameterException, InvalidKeyException, 
      ShortBufferException
   {
      // DES, triple DES, CAST5 and IDEA all have 64-bit blocks, so 8 bytes fits each of them.
      final int BLOCKSIZE = 8;
      byte[] result = null;
      
      Cipher encCipher = null;
      
      // Names are matched exactly and case-sensitively; anything else throws
      // NoSuchAlgorithmException before any padding or encryption.
      if (encAlgStr.equals(ALG_STRING_CAST))
         encCipher = SecureUtils.getCipher("CAST5/CBC/NoPadding");
      else if (encAlgStr.equals(ALG_STRING_DES))
         encCipher = SecureUtils.getCipher("DES/CBC/NoPadding");
      else if (encAlgStr.equals(ALG_STRING_3DES))
         encCipher = SecureUtils.getCipher("DESede/CBC/NoPadding");
      else if (encAlgStr.equals(ALG_STRING_IDEA))
         encCipher = SecureUtils.getCipher("IDEA/CBC/NoPadding");
      else
         throw new NoSuchAlgorithmException("Unknown algortithm: " + encAlgStr);

      byte[] toBeEncrypted = padToBlockSize(data);

      // The NoPadding transformations accept only whole blocks, which padToBlockSize guarantees.
      encCipher.init(Cipher.ENCRYPT_MODE, key, iv);

      // CBC-MAC: the last encrypted block is the result
      result = new byte[BLOCKSIZE];
      // Each update writes its one output block to result at offset 0, overwriting the previous
      // block, while the cipher carries the CBC chaining between calls. For example, 20 bytes of
      // data pad to 24, give three updates, and result ends up holding the third block.
      for (int i = 0; i < toBeEncrypted.length; i += BLOCKSIZE)
         encCipher.update(toBeEncrypted, i, BLOCKSIZE, result, 0);

      return result;
   }

   public static synchronized byte[] generate(String encAlgStr, Key key, 
                                              byte[] data)
      throws NoSuchAlgorithmException, NoSuchPaddingException, 
      InvalidAlgorithmParameterException, InvalidKeyException, 
      ShortBufferException
   {
      final int BLOCKSIZE = 8;

      byte[] ivBytes = new byte[BLOCKSIZE];  //this is the zero IV

      for (int i = 0; i < BLOCKSIZE; i++)
         ivBytes[i] = (byte)0x0;

      AlgorithmParameterSpec iv = null;

      // All four branches build the same IV; the chain is there so that an unknown name fails
      // before delegating.
      if (encAlgStr.equals(ALG_STRING_CAST))
         iv = new IvParameterSpec(ivBytes);
      else if (encAlgStr.equals(ALG_STRING_DES))
         iv = new IvParameterSpec(ivBytes);
      else if (encAlgStr.equals(ALG_STRING_3DES))
         iv = new IvParameterSpec(ivBytes);
      else if (encAlgStr.equals(ALG_STRING_IDEA))
         iv = new IvParameterSpec(ivBytes);
      else
         throw new NoSuchAlgorithmException("Unknown algortithm: " + encAlgStr);

      return(generate(encAlgStr, key, data, iv));
   }

   private static synchronized byte[] padToBlockSize(byte[] data)
   {
      final int BLOCKSIZE = 8;
	  byte[] result = null;
      // padLen ranges from 1 to 8: 20 bytes give 4 and pad to 24, while 16 bytes give 8.
      int padLen = BLOCKSIZE - (data.length % BLOCKSIZE);

      // Aligned non-empty input is returned as the same array, not a copy. Empty input gets padLen
      // 8 and becomes one all-zero block.
      if (padLen == BLOCKSIZE && data.length > 0)
         result = data;
      else
      {
         result = new byte[data.length + padLen];

         System.arraycopy(data, 0, result, 0, data.length);

         for (int i = 0; i < padLen; i++)
            result[data.length + i] = (byte)0x0;  //zero padding
      }
      return result;
   }
}
