// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.util.Arrays;

import javax.crypto.spec.PBEKeySpec;

/**
 * A password as a secret key of algorithm "PBE" for password-based encryption (PKCS#5). Its
 * encoding is the password's characters in the platform's default charset.
 */
public class PBEKey implements javax.crypto.SecretKey {

  private static final long serialVersionUID = 1L;

  private final char[] password;

  public PBEKey(char[] password) {
    this.password = password.clone();
  }

  public PBEKey(PBEKeySpec keySpec) {
    this(keySpec.getPassword());
  }

  /** @return a copy of the password */
  public char[] getKey() {
    return password.clone();
  }

  @Override
  public String getAlgorithm() {
    return "PBE";
  }

  @Override
  public String getFormat() {
    return "RAW";
  }

  @Override
  public byte[] getEncoded() {
    return new String(password).getBytes();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof PBEKey && Arrays.equals(password, ((PBEKey) obj).password);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(password);
  }
}
