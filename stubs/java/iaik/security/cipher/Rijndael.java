// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import org.bouncycastle.crypto.engines.RijndaelEngine;

/**
 * Rijndael with a 128-bit block (AES, FIPS 197, for 128-, 192- and 256-bit keys), also taking
 * 160- and 224-bit keys; ECB or CBC and the wrapped modes of {@link EngineCipher}.
 */
public class Rijndael extends EngineCipher {

  public Rijndael() {
    super(new BcBlockEngine("Rijndael", new RijndaelEngine(128), 16, 32));
  }
}
