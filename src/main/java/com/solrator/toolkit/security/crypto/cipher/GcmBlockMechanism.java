/*
 * Implements Galois/Counter Mode authenticated encryption on top of a block cipher, pairing a
 * counter-mode keystream from CounterModeCipher with a GHASH accumulator in GcmHashTable. init
 * derives the hash key and the initial counter block from the IV. After that, authenticated data
 * goes through updateAad and finishAad, full text blocks go through encryptBlock or decryptBlock,
 * and the last partial block goes through encryptBlocks or decryptBlocks, which also produce or
 * check the tag. The DataRole field enforces that order: AdditionalAuthenticatedData after init,
 * PlaintextOrCipherText once text starts, and None after the final call, so another operation
 * needs a fresh init.
 */
package com.solrator.toolkit.security.crypto.cipher;

import iaik.utils.CryptoUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;

public final class GcmBlockMechanism extends BlockMechanism {
   /**
    * Keystream source, started from counter in init and restarted from counter at the end to
    * encrypt the hash into the tag.
    */
   private final CounterModeCipher ctrEngine = new CounterModeCipher();
   private byte[] iv;
   /**
    * Initial counter block, computed once in init and kept so the final step can restart the
    * keystream from it.
    */
   private final byte[] counter = new byte[16];
   private final GcmHashTable ghash = new GcmHashTable();
   /**
    * Holds either the tag made by encryptBlocks or the expected tag given through setTag, which
    * decryptBlocks compares against.
    */
   private byte[] tag;
   /**
    * Tag length in bytes; the computed 16-byte value is cut to this many bytes.
    */
   private int tagLength;
   /**
    * Scratch block reused for the hash key, zero-padded final blocks, the length block and the
    * full tag.
    */
   private final byte[] buffer = new byte[16];
   private DataRole state;
   /**
    * Byte counts of authenticated data and text; they become bit counts only when the length block
    * is written.
    */
   private long aadLength;
   private long textLength;
   /**
    * Encrypting this all-zero block under the cipher key gives the GHASH key, as GCM defines it.
    */
   private static final byte[] zeroBlock = new byte[16];

   GcmBlockMechanism(final BlockCipher engine) {
      super(engine);
   }

   /**
    * Prepares one GCM operation. It picks or checks the IV and tag length, resets lengths and
    * state, installs the hash key, and derives and loads the initial counter block. Encryption
    * accepts null parameters and generates an IV when none is given. Decryption needs parameters
    * with a tag length from 12 to 16 bytes and uses their IV as given.
    */
   @Override
   void init(final AlgorithmParameterSpec param, final boolean forEncryption) throws InvalidAlgorithmParameterException {
      GcmParameterSpec spec;
      if (forEncryption) {
         // With no parameters, a default GcmParameterSpec supplies the IV length and tag length.
         if (param == null) {
            spec = new GcmParameterSpec();
         } else {
            try {
               spec = new GcmParameterSpec(param, forEncryption);
            } catch (ClassCastException caught1) {
               // A ClassCastException from converting the parameters is reported as an
               // InvalidAlgorithmParameterException naming the accepted type.
               throw new InvalidAlgorithmParameterException("Unsupported algorithm parameters; when operating in the '" + this.getModeName() + "' block mode and performing authenticated encryption, only the following types of algorithm parameters are allowed in : [" + GcmParameterSpec.class.getName() + "]");
            }
         }

         this.iv = spec.getIv();
         if (this.iv == null) {
            // A requested IV length below one byte is rejected before any random bytes are drawn.
            if (spec.getIvLengthBytes() < 1) {
               throw new InvalidAlgorithmParameterException("Unsupported algorithm parameters; when operating in the '" + this.getModeName() + "' block mode and performing authenticated decryption, the IV length must be at least 1 byte" + GcmParameterSpec.class.getName() + "]");
            }

            // no IV supplied: generate a random one and hand it back to the parameters
            this.iv = new byte[spec.getIvLengthBytes()];
            this.engine.getRandom().nextBytes(this.iv);
            spec.setIv(this.iv);
         }

         this.tagLength = spec.getAtLengthBytes();
      } else {
         try {
            spec = new GcmParameterSpec(param, forEncryption);
         } catch (ClassCastException caught2) {
            throw new InvalidAlgorithmParameterException("Unsupported algorithm parameters; when operating in the '" + this.getModeName() + "' block mode and performing authenticated decryption, only the following types of algorithm parameters are allowed in : [" + GcmParameterSpec.class.getName() + "]");
         }

         // Only tag lengths of 12 to 16 bytes pass here; for example, 8 is rejected.
         if (spec.getAtLengthBytes() < 12 || spec.getAtLengthBytes() > 16) {
            throw new InvalidAlgorithmParameterException("The 'authentication tag length' parameter must be set to a valid value when performing authenticated decryption");
         }

         this.iv = spec.getIv();
         this.tagLength = spec.getAtLengthBytes();
      }

      // Resetting here makes each init start a new message, with AAD accepted first and both
      // length counts at zero.
      this.aadLength = 0L;
      this.textLength = 0L;
      this.state = DataRole.AdditionalAuthenticatedData;
      // Runs the cipher on the zero block into buffer and hands the result to ghash as its key
      // before any data is absorbed.
      this.engine.encryptBlock(zeroBlock, 0, this.buffer, 0);
      this.ghash.setKey(this.buffer);
      // remaining holds the IV length in bytes; it is never decremented.
      int remaining = this.iv.length;

      label79: {
         try {
            // a 12-byte IV is used directly as the initial counter block
            if (remaining == 12) {
               System.arraycopy(this.iv, 0, this.counter, 0, 12);
               this.counter[12] = 0;
               this.counter[13] = 0;
               this.counter[14] = 0;
               this.counter[15] = 1;
               break label79;
            }
         } catch (ClassCastException caught10) {
            throw caught10;
         }

         // For IV lengths other than 12, GCM hashes the IV instead of using it directly.
         int position = 0;

         try {
            // Absorbs whole 16-byte blocks while more than 16 bytes remain, so a tail of at most
            // 16 bytes is left. For example, a 20-byte IV absorbs bytes 0-15 and leaves 4, and a
            // 32-byte IV absorbs one block and leaves 16.
            while(position < remaining - 16) {
               this.ghash.absorbBlock(this.iv, position);
               position += 16;
            }
         } catch (ClassCastException caught11) {
            throw caught11;
         }

         // A new array starts zeroed, so the copied tail is zero-padded to a full block.
         byte[] block = new byte[16];
         System.arraycopy(this.iv, position, block, 0, remaining - position);
         this.ghash.absorbBlock(block, 0);
         // The same block is reused as the length block. Bytes 0-10 are cleared, and bytes 11-15
         // hold the IV length in bits, big-endian, in the last 64-bit field. For example, a
         // 20-byte IV gives block[14] = 20 >>> 5 = 0 and block[15] = (20 << 3) & 255 = 160.
         block[0] = 0;
         block[1] = 0;
         block[2] = 0;
         block[3] = 0;
         block[4] = 0;
         block[5] = 0;
         block[6] = 0;
         block[7] = 0;
         block[8] = 0;
         block[9] = 0;
         block[10] = 0;
         block[11] = (byte)(remaining >>> 29);
         block[12] = (byte)(remaining >>> 21 & 255);
         block[13] = (byte)(remaining >>> 13 & 255);
         block[14] = (byte)(remaining >>> 5 & 255);
         block[15] = (byte)(remaining << 3 & 255);
         // The length block is hashed with counter as the output, so the hashed IV becomes the
         // initial counter block.
         this.ghash.hashBlock(block, 0, this.counter);
      }

      // The keystream starts from counter with the flag true; the tag step later restarts from the
      // same counter with false.
      this.ctrEngine.init(this.engine, this.counter, true);
   }

   @Override
   boolean isChained() {
      return true;
   }

   /**
    * Absorbs the 16 bytes at off and counts 16, whatever len is, so callers pass whole blocks here
    * and send the partial tail to finishAad. It is refused once text processing has begun.
    */
   void updateAad(final byte[] src, final int off, final int len) {
      try {
         if (this.state.equals(DataRole.PlaintextOrCipherText)) {
            throw new IllegalStateException("This method must be called before encrypt or decrypt");
         }
      } catch (ClassCastException caught) {
         throw caught;
      }

      this.ghash.absorbBlock(src, off);
      this.aadLength += 16L;
   }

   /**
    * Absorbs the last partial AAD chunk and closes the AAD phase. len may be at most 16 because it
    * is copied into a 16-byte block. For example, 20 bytes of AAD are one updateAad block plus
    * finishAad with 4, giving aadLength 20. With len 0 only the state changes.
    */
   void finishAad(final byte[] src, final int off, final int len) {
      try {
         if (!this.state.equals(DataRole.AdditionalAuthenticatedData)) {
            throw new IllegalStateException("This method must be called before encrypt or decrypt");
         }
      } catch (ClassCastException caught1) {
         throw caught1;
      }

      try {
         if (len > 0) {
            // Clearing first keeps stale buffer bytes out of the padding of the hashed block.
            this.buffer[0] = 0;
            this.buffer[1] = 0;
            this.buffer[2] = 0;
            this.buffer[3] = 0;
            this.buffer[4] = 0;
            this.buffer[5] = 0;
            this.buffer[6] = 0;
            this.buffer[7] = 0;
            this.buffer[8] = 0;
            this.buffer[9] = 0;
            this.buffer[10] = 0;
            this.buffer[11] = 0;
            this.buffer[12] = 0;
            this.buffer[13] = 0;
            this.buffer[14] = 0;
            this.buffer[15] = 0;
            System.arraycopy(src, off, this.buffer, 0, len);
            this.ghash.absorbBlock(this.buffer, 0);
            this.aadLength += (long)len;
         }
      } catch (ClassCastException caught2) {
         throw caught2;
      }

      this.state = DataRole.PlaintextOrCipherText;
   }

   /**
    * Encrypts one full block by counter mode and absorbs the resulting ciphertext, since GCM
    * authenticates ciphertext. This runs only in the text state, so finishAad must come first even
    * when there is no AAD; any other state throws.
    */
   @Override
   void encryptBlock(final byte[] src, final int srcOff, final byte[] dst, final int dstOff) {
      try {
         switch (this.state) {
            case PlaintextOrCipherText:
               this.ctrEngine.processBlock(src, srcOff, dst, dstOff);
               this.ghash.absorbBlock(dst, dstOff);
               this.textLength += 16L;
               return;
            default:
               throw new IllegalStateException("When using a symmetric cipher in the GCM block mode, only a single cryptographic operation can be performed with a given key and initializaiton vector; to perform another operation, please call Cipher.init() again with a different key and/or GCM initialization vector");
         }
      } catch (ClassCastException caught) {
         throw caught;
      }
   }

   /**
    * Absorbs the ciphertext before decrypting it, so the hash still sees it when src and dst are
    * the same array. Unlike encryption, a first call in the AAD state switches to the text state
    * by itself.
    */
   @Override
   void decryptBlock(final byte[] src, final int srcOff, final byte[] dst, final int dstOff) {
      try {
         switch (this.state) {
            case AdditionalAuthenticatedData:
               this.state = DataRole.PlaintextOrCipherText;
            case PlaintextOrCipherText:
               this.ghash.absorbBlock(src, srcOff);
               this.textLength += 16L;
               this.ctrEngine.processBlock(src, srcOff, dst, dstOff);
               return;
            default:
               throw new IllegalStateException("When using a symmetric cipher in the GCM block mode, only a single cryptographic operation can be performed with a given key and initializaiton vector; to perform another operation, please call Cipher.init() again with a different key and/or GCM initialization vector");
         }
      } catch (ClassCastException caught) {
         throw caught;
      }
   }

   /**
    * Final encryption step. It encrypts the last length bytes (at most 16) and absorbs their
    * zero-padded ciphertext. It then sets state to None, hashes the length block, and encrypts
    * that hash to make the tag. In any state but text it throws.
    */
   @Override
   void encryptBlocks(final byte[] src, final int srcOff, final byte[] dst, final int dstOff, final int length) {
      try {
         switch (this.state) {
            case PlaintextOrCipherText:
               try {
                  if (length > 0) {
                     this.ctrEngine.processPartialBlock(src, srcOff, length, dst, dstOff);
                     this.buffer[0] = 0;
                     this.buffer[1] = 0;
                     this.buffer[2] = 0;
                     this.buffer[3] = 0;
                     this.buffer[4] = 0;
                     this.buffer[5] = 0;
                     this.buffer[6] = 0;
                     this.buffer[7] = 0;
                     this.buffer[8] = 0;
                     this.buffer[9] = 0;
                     this.buffer[10] = 0;
                     this.buffer[11] = 0;
                     this.buffer[12] = 0;
                     this.buffer[13] = 0;
                     this.buffer[14] = 0;
                     this.buffer[15] = 0;
                     // The ciphertext is taken from dst after encryption, since that is what GCM
                     // hashes.
                     System.arraycopy(dst, dstOff, this.buffer, 0, length);
                     this.ghash.absorbBlock(this.buffer, 0);
                     this.textLength += (long)length;
                  }
               } catch (ClassCastException caught1) {
                  throw caught1;
               }

               // With None set, any further block call throws until init runs again.
               this.state = DataRole.None;

               try {
                  if (this.state != DataRole.None) {
                     return;
                  }
               } catch (ClassCastException caught2) {
                  throw caught2;
               }

               try {
                  // length block: bit lengths of the AAD and the text
                  this.buffer[0] = (byte)((int)(this.aadLength >>> 53));
                  this.buffer[1] = (byte)((int)(this.aadLength >>> 45));
                  this.buffer[2] = (byte)((int)(this.aadLength >>> 37));
                  this.buffer[3] = (byte)((int)(this.aadLength >>> 29));
                  this.buffer[4] = (byte)((int)(this.aadLength >>> 21) & 255);
                  this.buffer[5] = (byte)((int)(this.aadLength >>> 13) & 255);
                  this.buffer[6] = (byte)((int)(this.aadLength >>> 5) & 255);
                  this.buffer[7] = (byte)((int)(this.aadLength << 3) & 255);
                  this.buffer[8] = (byte)((int)(this.textLength >>> 53));
                  this.buffer[9] = (byte)((int)(this.textLength >>> 45));
                  this.buffer[10] = (byte)((int)(this.textLength >>> 37));
                  this.buffer[11] = (byte)((int)(this.textLength >>> 29));
                  this.buffer[12] = (byte)((int)(this.textLength >>> 21 & 255L));
                  this.buffer[13] = (byte)((int)(this.textLength >>> 13 & 255L));
                  this.buffer[14] = (byte)((int)(this.textLength >>> 5 & 255L));
                  this.buffer[15] = (byte)((int)(this.textLength << 3 & 255L));
                  // The final GHASH value is written back over the length block in buffer.
                  this.ghash.hashBlock(this.buffer, 0, this.buffer);
                  // The keystream is restarted from the saved initial counter block and encrypts
                  // the hash in place, giving the full 16-byte tag.
                  this.ctrEngine.init(this.engine, this.counter, false);
                  this.ctrEngine.processPartialBlock(this.buffer, 0, 16, this.buffer, 0);
                  // The array is reused when its length already matches, so an array returned
                  // earlier by getTag is overwritten by the next operation.
                  if (this.tag == null || this.tag.length != this.tagLength) {
                     this.tag = new byte[this.tagLength];
                  }
               } catch (ClassCastException caught3) {
                  throw caught3;
               }

               // Only the first tagLength bytes are kept; for example, a 12-byte tag drops the
               // last 4.
               System.arraycopy(this.buffer, 0, this.tag, 0, this.tag.length);
               return;
            default:
               throw new IllegalStateException("When using a symmetric cipher in the GCM block mode, only a single cryptographic operation can be performed with a given key and initializaiton vector; to perform another operation, please call Cipher.init() again with a different key and/or GCM initialization vector");
         }
      } catch (ClassCastException caught4) {
         throw caught4;
      }
   }

   /**
    * Final decryption step, mirroring encryptBlocks. It hashes the last ciphertext bytes before
    * decrypting them, builds the expected tag the same way, and compares it with the tag given
    * through setTag. A match returns normally; a mismatch throws a BadPaddingException. setTag
    * must be called before this.
    */
   @Override
   void decryptBlocks(final byte[] src, final int srcOff, final byte[] dst, final int dstOff, final int length) throws BadPaddingException {
      try {
         switch (this.state) {
            case PlaintextOrCipherText:
               if (length > 0) {
                  this.buffer[0] = 0;
                  this.buffer[1] = 0;
                  this.buffer[2] = 0;
                  this.buffer[3] = 0;
                  this.buffer[4] = 0;
                  this.buffer[5] = 0;
                  this.buffer[6] = 0;
                  this.buffer[7] = 0;
                  this.buffer[8] = 0;
                  this.buffer[9] = 0;
                  this.buffer[10] = 0;
                  this.buffer[11] = 0;
                  this.buffer[12] = 0;
                  this.buffer[13] = 0;
                  this.buffer[14] = 0;
                  this.buffer[15] = 0;
                  // The ciphertext is hashed from src before processPartialBlock writes the
                  // plaintext into dst.
                  System.arraycopy(src, srcOff, this.buffer, 0, length);
                  this.ghash.absorbBlock(this.buffer, 0);
                  this.textLength += (long)length;
                  this.ctrEngine.processPartialBlock(src, srcOff, length, dst, dstOff);
               }

               this.state = DataRole.None;

               try {
                  if (this.state != DataRole.None) {
                     return;
                  }
               } catch (Exception caught) {
                  throw caught;
               }

               try {
                  // length block: bit lengths of the AAD and the text
                  this.buffer[0] = (byte)((int)(this.aadLength >>> 53));
                  this.buffer[1] = (byte)((int)(this.aadLength >>> 45));
                  this.buffer[2] = (byte)((int)(this.aadLength >>> 37));
                  this.buffer[3] = (byte)((int)(this.aadLength >>> 29));
                  this.buffer[4] = (byte)((int)(this.aadLength >>> 21) & 255);
                  this.buffer[5] = (byte)((int)(this.aadLength >>> 13) & 255);
                  this.buffer[6] = (byte)((int)(this.aadLength >>> 5) & 255);
                  this.buffer[7] = (byte)((int)(this.aadLength << 3) & 255);
                  this.buffer[8] = (byte)((int)(this.textLength >>> 53));
                  this.buffer[9] = (byte)((int)(this.textLength >>> 45));
                  this.buffer[10] = (byte)((int)(this.textLength >>> 37));
                  this.buffer[11] = (byte)((int)(this.textLength >>> 29));
                  this.buffer[12] = (byte)((int)(this.textLength >>> 21 & 255L));
                  this.buffer[13] = (byte)((int)(this.textLength >>> 13 & 255L));
                  this.buffer[14] = (byte)((int)(this.textLength >>> 5 & 255L));
                  this.buffer[15] = (byte)((int)(this.textLength << 3 & 255L));
                  this.ghash.hashBlock(this.buffer, 0, this.buffer);
                  this.ctrEngine.init(this.engine, this.counter, false);
                  this.ctrEngine.processPartialBlock(this.buffer, 0, 16, this.buffer, 0);
                  // Compares tag.length bytes, so the given tag's length decides how much of the
                  // computed value is checked.
                  if (CryptoUtils.equalsBlock(this.buffer, 0, this.tag, 0, this.tag.length)) {
                     return;
                  }
               } catch (Exception caught1) {
                  throw caught1;
               }

               // prefer AEADBadTagException where the runtime provides it
               Constructor constructor;
               // Looking the class up by name lets this code run where
               // javax.crypto.AEADBadTagException is absent; that class extends
               // BadPaddingException, so the cast holds.
               try {
                  constructor = Class.forName("javax.crypto.AEADBadTagException").getConstructor(String.class);
               } catch (Exception e) {
                  // The fallback keeps the message and puts the intended exception name in front
                  // of it.
                  throw new BadPaddingException("AEADBadTagException: Authentication check FAILED");
               }

               try {
                  // The created exception is a BadPaddingException, so none of the catches below
                  // intercept it.
                  throw (BadPaddingException) constructor.newInstance("Authentication check FAILED");
               } catch (IllegalArgumentException e) {
                  throw new BadPaddingException("AEADBadTagException: Authentication check FAILED");
               } catch (InstantiationException e) {
                  throw new BadPaddingException("AEADBadTagException: Authentication check FAILED");
               } catch (IllegalAccessException e) {
                  throw new BadPaddingException("AEADBadTagException: Authentication check FAILED");
               } catch (InvocationTargetException e) {
                  throw new BadPaddingException("AEADBadTagException: Authentication check FAILED");
               }
            // Reached in the AAD or None state, for example on a final call before finishAad or
            // any text block, or on a second final call; both end in the IllegalStateException
            // below.
            default:
               break;
         }

         throw new IllegalStateException("When using a symmetric cipher in the GCM block mode, only a single cryptographic operation can be performed with a given key and initializaiton vector; to perform another operation, please call Cipher.init() again with a different key and/or GCM initialization vector");
      } catch (Exception caught2) {
         throw caught2;
      }
   }

   @Override
   boolean isFeedback() {
      return true;
   }

   @Override
   boolean isBlockwise() {
      return false;
   }

   @Override
   String getModeName() {
      return "GCM";
   }

   @Override
   byte[] getIv() {
      return this.iv;
   }

   /**
    * Returns null until init has set an IV and a positive tag length, and also when building the
    * platform spec throws.
    */
   @Override
   AlgorithmParameterSpec getParameterSpec() {
      AlgorithmParameterSpec result = null;

      try {
         if (this.iv != null && this.tagLength > 0) {
            try {
               result = new GcmParameterSpec(this.iv, this.tagLength).toAlgorithmParameterSpec();
            } catch (Exception ignored) {
               // parameters cannot be converted; report none
            }
            return result;
         } else {
            return result;
         }
      } catch (Exception caught1) {
         throw caught1;
      }
   }

   /**
    * Returns the internal array itself, which later operations may overwrite.
    */
   byte[] getTag() {
      return this.tag;
   }

   int getTagLength() {
      return this.tagLength;
   }

   /**
    * Keeps the given reference; decryptBlocks compares against it.
    */
   void setTag(final byte[] tag) {
      this.tag = tag;
   }

   /**
    * True while an operation is open (AAD or text state), false once a final call has set None.
    */
   @Override
   boolean requiresPadding() {
      try {
         if (this.state != DataRole.PlaintextOrCipherText) {
            try {
               if (this.state != DataRole.AdditionalAuthenticatedData) {
                  return false;
               }
            } catch (ClassCastException caught1) {
               throw caught1;
            }
         }
      } catch (ClassCastException caught2) {
         throw caught2;
      }
      return true;
   }
}
