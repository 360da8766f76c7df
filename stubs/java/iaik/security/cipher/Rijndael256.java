// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

/**
 * Rijndael with a 256-bit block and keys of 128 to 256 bits, over the project's
 * {@link Rijndael256Engine}; ECB or CBC and the wrapped modes of {@link EngineCipher}.
 */
public class Rijndael256 extends EngineCipher {

  public Rijndael256() {
    super(new Rijndael256Engine());
  }
}
