/*
 * Output feedback mode. A factory picks a subclass by block and segment size. The shared final
 * step makes the next keystream block by encrypting chainState in place and XORs it with the data.
 * Encryption and decryption are the same operation because the keystream never depends on the
 * data.
 */
package com.solrator.toolkit.security.crypto.cipher;

public abstract class OfbBlockMechanism extends IvBlockMechanism {
   /**
    * The 8- and 16-byte variants are used only when the segment equals the cipher block; every
    * other combination goes to OfbSegmentMechanism.
    */
   static OfbBlockMechanism create(BlockCipher engine, int segmentSize) {
      if (engine.getBlockSize() != segmentSize) {
         return new OfbSegmentMechanism(engine, segmentSize);
      } else {
         switch(engine.getBlockSize()) {
         case 8:
            return new OfbBlock8Mechanism(engine);
         case 16:
            return new OfbBlock16Mechanism(engine);
         default:
            return new OfbSegmentMechanism(engine, segmentSize);
         }
      }
   }

   OfbBlockMechanism(BlockCipher engine) {
      super(engine);
   }

   @Override
   final String getModeName() {
      return "OFB";
   }

   @Override
   final boolean isFeedback() {
      return true;
   }

   @Override
   boolean isBlockwise() {
      return false;
   }

   /**
    * Advances the whole register once, then uses only its first length bytes; for example, a
    * 5-byte tail XORs with chainState[0..4]. length must not exceed the register size.
    */
   @Override
   final void encryptBlocks(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
      this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);

      for(int i = 0; i < length; ++i) {
         dst[dstOff + i] = (byte)(src[srcOff + i] ^ this.chainState[i]);
      }

   }

   @Override
   final void decryptBlocks(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
      this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);

      for(int i = 0; i < length; ++i) {
         dst[dstOff + i] = (byte)(src[srcOff + i] ^ this.chainState[i]);
      }

   }
}
