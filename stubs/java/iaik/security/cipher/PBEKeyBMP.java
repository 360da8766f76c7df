// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.util.Arrays;

import javax.crypto.spec.PBEKeySpec;

/**
 * A password as a secret key of algorithm "PBE" in format "RAW_BMP": encoded as PKCS#12
 * (RFC 7292, B.1) takes passwords, a BMPString (big-endian UTF-16) with two terminating zero bytes.
 */
public class PBEKeyBMP implements javax.crypto.SecretKey {

  private static final long serialVersionUID = 1L;

  private final char[] password;

  public PBEKeyBMP(char[] password) {
    this.password = password.clone();
  }

  public PBEKeyBMP(PBEKeySpec keySpec) {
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
    return "RAW_BMP";
  }

  @Override
  public byte[] getEncoded() {
    byte[] bmp = new byte[password.length * 2 + 2];
    for (int i = 0; i < password.length; i++) {
      bmp[2 * i] = (byte) (password[i] >>> 8);
      bmp[2 * i + 1] = (byte) password[i];
    }
    return bmp;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof PBEKeyBMP && Arrays.equals(password, ((PBEKeyBMP) obj).password);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(password);
  }
}
