/*
 * Binds CAST3 to the block cipher base, 8-byte block, no second class.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class Cast3Cipher extends SymmetricBlockCipher {

   public Cast3Cipher() {
      super(8, "CAST3", "com.solrator.toolkit.security.crypto.cipher.E", null);
   }
}
