/*
 * Maps each block straight through the engine with no IV or chaining, so equal plaintext blocks
 * give equal ciphertext blocks.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.spec.AlgorithmParameterSpec;

public final class EcbBlockMechanism extends BlockMechanism {

   EcbBlockMechanism(BlockCipher b) {
      super(b);
   }

   /**
    * There is no IV or state to set up, so both the spec and the direction are ignored.
    */
   @Override
   void init(AlgorithmParameterSpec p, boolean encrypting) {
   }

   @Override
   void encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) {
      this.engine.encrypt(input, inputOffset, output, outputOffset);
   }

   @Override
   void decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) {
      this.engine.decrypt(input, inputOffset, output, outputOffset);
   }

   @Override
   boolean isChained() {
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
   String getModeName() {
      return "ECB";
   }
}
