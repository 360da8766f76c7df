/*
 * Defines the mode layer that sits between a BlockCipher engine and the cipher. Subclasses drive
 * the shared engine through per-block encrypt and decrypt calls. The non-abstract methods are
 * defaults for a plain blockwise, padded mode with no IV and no buffered data, and subclasses
 * override them as needed.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;

public abstract class BlockMechanism {

  BlockCipher engine;

  BlockMechanism(BlockCipher engine) {
    this.engine = engine;
  }

  abstract void init(AlgorithmParameterSpec spec, boolean encrypting)
      throws InvalidAlgorithmParameterException;

  abstract void encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

  abstract void decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

  abstract boolean isChained();

  abstract byte[] getIv();

  abstract AlgorithmParameterSpec getParameterSpec();

  abstract String getModeName();

  /**
   * By default a mode is not a feedback mode and works on whole blocks; CFB overrides both of
   * these.
   */
  boolean isFeedback() {
    return false;
  }

  boolean isBlockwise() {
    return true;
  }

  /**
   * The default ignores length and transforms exactly one block, so callers must hand it
   * block-sized chunks.
   */
  void encryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
    encryptBlock(input, inputOffset, output, outputOffset);
  }

  void decryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
      throws BadPaddingException {
    decryptBlock(input, inputOffset, output, outputOffset);
  }

  /**
   * With nothing buffered there is no pending data and no extra update output; modes that keep
   * data between calls override these.
   */
  int getPendingLength() {
    return 0;
  }

  int getUpdateOutputSize() {
    return 0;
  }

  boolean needsFinal() {
    return true;
  }

  void reset(byte[] buffer, int offset) {
  }

  int doFinal(byte[] output, int offset, int length) {
    return 0;
  }

  void flush() {
  }

  /**
   * Blockwise modes need padding by default, so a partial final block is padded unless a subclass
   * says otherwise.
   */
  boolean requiresPadding() {
    return true;
  }

  /**
   * Modes with an IV restart their chain from it; called after each final block, so the next
   * message starts as the first did.
   */
  void copyIvToChain() {
  }

  boolean usesIv() {
    return false;
  }
}
