/*
 * Binds DES to the block cipher base with an 8-byte block and no second class.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class DesCipher extends SymmetricBlockCipher {
   public DesCipher() {
      super(8, "DES", "com.solrator.toolkit.security.crypto.cipher.F", null);
   }
}
