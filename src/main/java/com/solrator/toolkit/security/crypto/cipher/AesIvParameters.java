/*
 * Gives IvParameterBase a 16-byte IV length and the name "AES-IV".
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class AesIvParameters extends IvParameterBase {

  public AesIvParameters() {
    super(16, "AES-IV");
  }
}
