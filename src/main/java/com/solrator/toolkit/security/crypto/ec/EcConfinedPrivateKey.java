package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;

/**
 * The confined private key EC implementation that performs EC key operations using an
 * embedded key.  It is essentially an asymmetric key in secure memory that cannot be
 * recovered and used outside of a trust boundary.
 */
public abstract class EcConfinedPrivateKey
        extends ConfinedPrivateKey
        implements ECKey
{

   /** The serial version unique identifier. */
   private static final long serialVersionUID = 0L;

   /** The masked EC private key as two parts */
    transient byte[][] keyParts;

   /** The domain parameters of the confined private key */
   ECParameterSpec params;

   /**
    * Obtains an instance of the ECConfinedPrivateKey that enables the export of the
    * embedded key.
    *
    * @param keyParts
    *    The Private key data parts of the confined private key.
    * @param usage
    *    The key usage for the confined private key.
    *
    * @return The exportable private key implementation.
    *
    * @exception InvalidKeyException
    *    If the exportable key cannot be created.
    */
   public static Exportable getExportableInstance(byte[][] keyParts, KeyUsage usage)
           throws InvalidKeyException
   {
      // The key parts array is passed on directly without a copy being made here.
      return new ExportableEcConfinedPrivateKey(keyParts, usage);
   }

   /**
    * Unmasks the private key part which is the long term key masked with a hash of the
    * key salt.
    *
    * @param keyParts
    *    The array of two parts of the key to unmask where the key salt is
    *    part zero and the masked key is part one of the array.
    *
    * @return The unsigned byte array containing the unmasked EC private key.
    */
   static byte[] unmaskKey(byte[][] keyParts)
   {
      // The key salt in part zero is hashed and expanded to the length of the masked key, and the
      // result is XORed with part one. Both parts must be present, and part one sets the output
      // length.
      ExtendedHasher hasher = new ExtendedHasher();
      byte[] key = new byte[keyParts[1].length];
      byte[] keyHash = null;
      try
      {
         hasher.setInput(keyParts[0]);
         // The hash output must be at least key.length bytes long, or the loop below would read
         // past its end.
         keyHash = hasher.getOutput(key.length, 1);
         for (int i = 0; i < key.length; i++)
         {
            key[i] = (byte) ((keyHash[i] & 0xFF) ^ (keyParts[1][i] & 0xFF));
         }
      } finally
      {
         // The hash state and the mask are wiped even when hashing fails, so no mask material
         // stays in memory. The returned key is the caller's to wipe.
         hasher.wipe();
         hasher = null;
         SecureUtils.wipe(keyHash);
         keyHash = null;
      }
      return key;
   }

   /**
    * Constructor that creates a new confined EC private key.
    *
    * @param keyParts
    *    The key
    * @param keyUsage
    *    The KeyUsage of the confined private key.
    */
   public EcConfinedPrivateKey(byte[][] keyParts, KeyUsage keyUsage)
   {
      super(keyUsage);
      this.keyParts = keyParts;
   }

   public final String getAlgorithm()
   {
      return "EC";
   }

   /**
    * Obtains the set of parameters that defines the EC private key's elliptic curve
    * domain.
    *
    * @return The elliptic curve domain parameters associated with this EC private key.
    */
   public final ECParameterSpec getParams()
   {
      return this.params;
   }

   /**
    * Destroys the array of data bytes that represent the private key.
    */
   public final void destroyCriticalData()
   {
      // The method can be called again safely, because keyParts is nulled after its parts are
      // wiped. Any later toPrivateKey call will then fail, since unmaskKey has no parts to read.
      if(this.keyParts != null)
      {
         SecureUtils.wipe(keyParts[0]);
         keyParts[0] = null;
         SecureUtils.wipe(keyParts[1]);
         keyParts[1] = null;
         keyParts = null;
      }
   }

   /**
    * Converts this confined private key to an exportable private key.
    *
    * @return The EC private key target of the conversion.
    *
    * @exception InvalidKeyException
    *    If the encoding of the confined private key is invalid.
    */
   final EcPrivateKey toPrivateKey()
           throws InvalidKeyException
   {
      // The plain key exists only for the duration of this call. The finally block wipes it
      // whether or not EcPrivateKey accepts it.
      byte[] priKeyData = unmaskKey(this.keyParts);
      try
      {
         return new EcPrivateKey(priKeyData);
      } catch (InvalidKeyException e)
      {
         // The parse failure is rewrapped with a clearer message, and the original exception is
         // kept as the cause.
         throw new InvalidKeyException(
                 "The Entrust private key does not represent a properly encoded EC private key", e);
      } finally
      {
         SecureUtils.wipe(priKeyData);
         priKeyData = null;
      }
   }
}
