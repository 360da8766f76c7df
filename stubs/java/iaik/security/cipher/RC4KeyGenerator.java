// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

/**
 * Generates RC4 keys of 40 to 1024 bits, 128 by default.
 */
public class RC4KeyGenerator extends KeySizeRangeKeyGenerator {

  public RC4KeyGenerator() {
    super("RC4", 40, 1024, 128);
  }
}
