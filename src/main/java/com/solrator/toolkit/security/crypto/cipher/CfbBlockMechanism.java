/*
 * Base for CFB modes. It turns the IV chain state into keystream with the engine's forward
 * transform and XORs it over the data. A factory picks a segment implementation whenever the
 * requested width differs from the block size, and a block-size-specific one otherwise. Encryption
 * and decryption run the same forward transform.
 */
package com.solrator.toolkit.security.crypto.cipher;

public abstract class CfbBlockMechanism extends IvBlockMechanism {

  static CfbBlockMechanism forCipher(BlockCipher blockCipher, int numbits) {
    // For example, a 16-byte cipher asked for width 8 gets CfbSegmentMechanism; asked for 16, it
    // gets CfbBlock16Mechanism.
    if (blockCipher.getBlockSize() != numbits) {
      return new CfbSegmentMechanism(blockCipher, numbits);
    }
    switch (blockCipher.getBlockSize()) {
      case 8:
        return new CfbBlock8Mechanism(blockCipher);
      case 16:
        return new CfbBlock16Mechanism(blockCipher);
      default:
        // Reached only when numbits equals a block size other than 8 or 16.
        return new CfbSegmentMechanism(blockCipher, numbits);
    }
  }

  CfbBlockMechanism(BlockCipher b) {
    super(b);
  }

  @Override
  final String getModeName() {
    return "CFB";
  }

  @Override
  final boolean isFeedback() {
    return true;
  }

  @Override
  final boolean isBlockwise() {
    return false;
  }

  @Override
  final void encryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
    int i = 0;
    // chainState is encrypted in place, and that keystream is XORed with length input bytes;
    // because chainState is indexed by i, length must not exceed its size.
    engine.encrypt(this.chainState, 0, this.chainState, 0);
    while (i < length) {
      output[(outputOffset + i)] = (byte) (input[(inputOffset + i)] ^ this.chainState[i]);
      i++;
    }
  }

  @Override
  final void decryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
    int i = 0;
    // Decryption also uses engine.encrypt, since CFB only ever applies the cipher forward.
    engine.encrypt(this.chainState, 0, this.chainState, 0);
    while (i < length) {
      output[(outputOffset + i)] = (byte) (input[(inputOffset + i)] ^ this.chainState[i]);
      i++;
    }
  }
}
