/*
 * Base for CBC modes over a BlockCipher, choosing an implementation by block size and keeping a
 * one-block chain buffer.
 */
package com.solrator.toolkit.security.crypto.cipher;

public abstract class CbcBlockMechanism extends IvBlockMechanism {

  byte[] pendingChain;

  /**
   * Block sizes 8 and 16 get their own classes; any other size gets the generic one.
   */
  static CbcBlockMechanism forCipher(BlockCipher b) {
    switch (b.getBlockSize()) {
      case 8:
        return new CbcBlock8Mechanism(b);
      case 16:
        return new CbcBlock16Mechanism(b);
      default:
        return new CbcGenericMechanism(b);
    }
  }

  CbcBlockMechanism(BlockCipher b) {
    super(b);
    // pendingChain is sized to exactly one cipher block.
    pendingChain = new byte[b.getBlockSize()];
  }

  @Override
  String getModeName() {
    return "CBC";
  }
}
