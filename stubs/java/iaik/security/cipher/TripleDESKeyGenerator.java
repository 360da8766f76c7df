// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import javax.crypto.spec.DESKeySpec;

/**
 * Generates three-key Triple DES keys (192 bits, or 128 for two-key keys on request) with odd
 * parity, drawing again while a part is a weak DES key.
 */
public class TripleDESKeyGenerator extends v {

  public TripleDESKeyGenerator() {
    super("DESede", 128, 192, 192, 64);
  }

  @Override
  protected javax.crypto.SecretKey engineGenerateKey() {
    while (true) {
      byte[] key = super.engineGenerateKey().getEncoded();
      boolean weak = false;
      for (int i = 0; i < key.length; i += 8) {
        DESKeyGenerator.adjustParity(key, i);
        try {
          weak |= DESKeySpec.isWeak(key, i);
        } catch (java.security.InvalidKeyException e) {
          weak = true;
        }
      }
      if (!weak) {
        return new SecretKey(key, "DESede");
      }
    }
  }
}
