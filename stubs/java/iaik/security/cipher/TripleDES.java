// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import org.bouncycastle.crypto.engines.DESedeEngine;

/**
 * Triple DES (DESede, NIST SP 800-67) with 16- or 24-byte keys; ECB or CBC and the wrapped modes
 * of {@link EngineCipher}.
 */
public class TripleDES extends EngineCipher {

  public TripleDES() {
    super(new BcBlockEngine("DESede", new DESedeEngine(), 16, 24));
  }
}
