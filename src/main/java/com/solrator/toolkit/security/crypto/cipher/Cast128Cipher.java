/*
 * Binds CAST128 to the block cipher base with an 8-byte block and no second class name.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class Cast128Cipher extends SymmetricBlockCipher {

   public Cast128Cipher() {
      super(8, "CAST128", "com.solrator.toolkit.security.crypto.cipher.D", null);
   }
}
