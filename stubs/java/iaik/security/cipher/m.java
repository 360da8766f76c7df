// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * The DES engine (FIPS 46-3) behind {@link DES}: 8-byte blocks and keys, ECB or CBC.
 */
final class m extends BcBlockEngine {

  m() {
    super("DES", new DESEngine(), 8, 8);
  }
}
