// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

/**
 * A key generator for keys of any whole number of bytes in a range of sizes.
 */
public abstract class KeySizeRangeKeyGenerator extends v {

  /** Sizes in bits. */
  protected KeySizeRangeKeyGenerator(String algorithm, int minKeySize, int maxKeySize, int defaultKeySize) {
    super(algorithm, minKeySize, maxKeySize, defaultKeySize);
  }
}
