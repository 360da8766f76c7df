/*
 * Configures SymmetricBlockCipher for the IDEA algorithm using fixed constructor arguments only.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class IdeaCipher extends SymmetricBlockCipher {
   public IdeaCipher() {
      super(8, "IDEA", "com.solrator.toolkit.security.crypto.cipher.G", null);
   }
}
