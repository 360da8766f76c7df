// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A secret key: raw key bytes and the name of the algorithm they are for. The bytes can be
 * overwritten with {@link #destroyCriticalData()} once the key is no longer needed.
 */
public class SecretKey implements javax.crypto.SecretKey {

  private static final long serialVersionUID = 1L;

  private final byte[] key;
  private final String algorithm;

  public SecretKey(byte[] key, String algorithm) {
    this(key, 0, key.length, algorithm);
  }

  /** Takes length bytes of key from offset on. */
  public SecretKey(byte[] key, int offset, int length, String algorithm) {
    this.key = Arrays.copyOfRange(key, offset, offset + length);
    this.algorithm = algorithm;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return key.clone();
  }

  /** Overwrites the key bytes with zeros. */
  public void destroyCriticalData() {
    Arrays.fill(key, (byte) 0);
  }

  public boolean equals(Object obj) {
    return obj instanceof javax.crypto.SecretKey
        && algorithm.equalsIgnoreCase(((javax.crypto.SecretKey) obj).getAlgorithm())
        && MessageDigest.isEqual(key, ((javax.crypto.SecretKey) obj).getEncoded());
  }

  public int hashCode() {
    return Arrays.hashCode(key) ^ algorithm.toLowerCase().hashCode();
  }
}
