/*
 * Sets up AES key wrapping as a symmetric block cipher that has no mode or padding to choose.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class AesKeyWrap extends SymmetricBlockCipher {

  public AesKeyWrap() {
    // Uses an 8-byte block size and passes the same class name for both class-name arguments.
    super(8, "AESWrap",
        "com.solrator.toolkit.security.crypto.cipher.x",
        "com.solrator.toolkit.security.crypto.cipher.x");
  }

  @Override
  protected final void engineSetMode(String s)
      throws NoSuchAlgorithmException {
    // Any mode request is rejected, because this algorithm has no mode of operation.
    throw new NoSuchAlgorithmException(
        "A mode of operation is not applicable for a key wrap algorithm");
  }

  @Override
  protected final void engineSetPadding(String s)
      throws NoSuchPaddingException {
    throw new NoSuchPaddingException(
        "A padding mechanism is not applicable for a key wrap algorithm");
  }
}
