// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

/**
 * Generates Rijndael keys of 128, 160, 192, 224 or 256 bits, 128 by default.
 */
public class RijndaelKeyGenerator extends v {

  public RijndaelKeyGenerator() {
    super("Rijndael", 128, 256, 128, 32);
  }
}
