// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.spec;

import javax.crypto.spec.PBEParameterSpec;

/**
 * The input of a password-based key derivation (such as the PKCS#12 key generators): the encoded
 * password, the salt, the iteration count and the number of bytes to derive.
 */
public class PBEKeyAndParameterSpec extends PBEParameterSpec {

  private final byte[] password;
  private final int derivedKeyLength;

  /**
   * @param derivedKeyLength the number of bytes to derive
   */
  public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
    super(salt, iterationCount);
    this.password = password.clone();
    this.derivedKeyLength = derivedKeyLength;
  }

  /** @return a copy of the encoded password */
  public byte[] getPassword() {
    return password.clone();
  }

  public int getDerivedKeyLength() {
    return derivedKeyLength;
  }
}
