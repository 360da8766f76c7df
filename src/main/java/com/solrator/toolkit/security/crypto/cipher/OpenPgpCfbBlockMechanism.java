/*
 * OpenPGP-style CFB. init clears the feedback register. reset writes an encrypted random prefix
 * block plus two check bytes, then reloads the register from that output. doFinal collects the
 * same header of block size plus two bytes from input that may arrive split across calls. resynced
 * records that the register was reloaded from a header and is what needsFinal reports.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.security.spec.AlgorithmParameterSpec;

public abstract class OpenPgpCfbBlockMechanism extends BlockMechanism {
   byte[] feedbackRegister;
   /**
    * Gathers header bytes across doFinal calls; its size is block size plus two, for example 18
    * for a 16-byte cipher.
    */
   byte[] pendingBuffer;
   /**
    * Count of header bytes already held in pendingBuffer.
    */
   int bufferedCount;
   boolean resynced;

   static OpenPgpCfbBlockMechanism create(BlockCipher engine) {
      switch(engine.getBlockSize()) {
         case 8:
            return new OpenPgpCfbBlock8Mechanism(engine);
         case 16:
            return new OpenPgpCfbBlock16Mechanism(engine);
         default:
            return new OpenPgpCfbVariableMechanism(engine);
      }
   }

   OpenPgpCfbBlockMechanism(BlockCipher engine) {
      super(engine);
      this.feedbackRegister = new byte[engine.getBlockSize()];
      this.pendingBuffer = new byte[this.feedbackRegister.length + 2];
   }

   @Override
   final void init(AlgorithmParameterSpec param, boolean forEncryption) {
      this.flush();
   }

   @Override
   final void flush() {
      this.bufferedCount = 0;
      this.resynced = false;
      SecureUtils.wipe(this.feedbackRegister);
   }

   @Override
   final boolean isChained() {
      return false;
   }

   @Override
   final byte[] getIv() {
      return null;
   }

   @Override
   final AlgorithmParameterSpec getParameterSpec() {
      return null;
   }

   @Override
   final String getModeName() {
      return "OpenPGPCFB";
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
    * Encrypts the register in place to get keystream and XORs length bytes with it; decryptBlocks
    * does the same.
    */
   @Override
   final void encryptBlocks(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
      this.engine.encryptBlock(this.feedbackRegister, 0, this.feedbackRegister, 0);

      for(int i = 0; i < length; ++i) {
         dst[dstOff + i] = (byte)(src[srcOff + i] ^ this.feedbackRegister[i]);
      }

   }

   @Override
   final void decryptBlocks(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
      this.engine.encryptBlock(this.feedbackRegister, 0, this.feedbackRegister, 0);

      for(int i = 0; i < length; ++i) {
         dst[dstOff + i] = (byte)(src[srcOff + i] ^ this.feedbackRegister[i]);
      }

   }

   @Override
   final int getPendingLength() {
      return this.pendingBuffer.length;
   }

   @Override
   final int getUpdateOutputSize() {
      return this.bufferedCount;
   }

   @Override
   final boolean needsFinal() {
      return this.resynced;
   }

   /**
    * Encrypts a random prefix into buffer at position through the subclass encryptBlock, which
    * starts from the register that init wiped. The next keystream block masks the two check bytes,
    * and then the register is resynchronised from the written header.
    */
   @Override
   final void reset(byte[] buffer, int position) {
      int width = this.feedbackRegister.length;
      byte[] prefix = new byte[width];
      this.engine.getRandom().nextBytes(prefix);
      this.encryptBlock(prefix, 0, buffer, position);
      this.engine.encryptBlock(this.feedbackRegister, 0, this.feedbackRegister, 0);
      // two check bytes repeating the last two bytes of the random prefix
      buffer[position + width] = (byte)(this.feedbackRegister[0] ^ prefix[width - 2]);
      buffer[position + width + 1] = (byte)(this.feedbackRegister[1] ^ prefix[width - 1]);
      // The register gets the width bytes starting two past position. For example, with width 8
      // that is buffer[position+2..position+9]: the last six prefix ciphertext bytes and both
      // check bytes.
      CryptoUtils.arraycopy(buffer, position + 2, this.feedbackRegister, 0, width);
      // The random prefix is wiped as soon as it is no longer needed.
      SecureUtils.wipe(prefix);
      prefix = null;
      this.resynced = true;
   }

   /**
    * Returns the number of input bytes consumed, with ready being the header bytes still missing.
    * For example, with width 16, a call with limit 10 buffers 10 and returns 10; a second call
    * with limit 20 copies the missing 8, resyncs and returns 8.
    */
   @Override
   final int doFinal(byte[] buffer, int position, int limit) {
      int ready = this.pendingBuffer.length - this.bufferedCount;
      if (ready > limit) {
         CryptoUtils.arraycopy(buffer, position, this.pendingBuffer, this.bufferedCount, limit);
         this.bufferedCount += limit;
         return limit;
      } else if (this.bufferedCount != 0) {
         CryptoUtils.arraycopy(buffer, position, this.pendingBuffer, this.bufferedCount, ready);
         this.loadFeedback(this.pendingBuffer, 0);
         return ready;
      } else {
         // Nothing is buffered and the whole header is present, so it is read in place and all
         // width+2 bytes count as consumed.
         this.loadFeedback(buffer, position);
         return this.getPendingLength();
      }
   }

   /**
    * Skips the first two header bytes and loads the next register-width bytes as the new feedback
    * register.
    */
   private void loadFeedback(byte[] buffer, int pos) {
      CryptoUtils.arraycopy(buffer, pos + 2, this.feedbackRegister, 0, this.feedbackRegister.length);
      this.resynced = true;
   }
}
