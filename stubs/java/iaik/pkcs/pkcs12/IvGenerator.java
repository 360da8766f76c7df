// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs12;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The key generator "PKCS#12-IV": derives the IV (ID 2) as its superclass derives the key. Its
 * static methods derive the keys, IVs and MAC keys of PKCS #12 password-based encryption and
 * integrity from a password, a salt and an iteration count (RFC 7292, Appendix B.2), handing on to
 * Bouncy Castle. The password is taken as a BMPString with two trailing zero bytes (Appendix B.1).
 */
public final class IvGenerator extends SecretKeyGenerator {

  public IvGenerator() {
    super(2);
  }

  /**
   * Returns the key (ID 1) and the IV (ID 2) of the given lengths in bits.
   */
  static ParametersWithIV keyAndIv(Digest digest, char[] password, byte[] salt, int iterations, int keyBits, int ivBits) {
    byte[] pw = PBEParametersGenerator.PKCS12PasswordToBytes(password == null ? new char[0] : password);
    try {
      PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(digest);
      gen.init(pw, salt, iterations);
      return (ParametersWithIV) gen.generateDerivedParameters(keyBits, ivBits);
    } finally {
      java.util.Arrays.fill(pw, (byte) 0);
    }
  }

  /**
   * Returns the MAC key (ID 3), as long as the digest's output.
   */
  static byte[] macKey(Digest digest, char[] password, byte[] salt, int iterations) {
    byte[] pw = PBEParametersGenerator.PKCS12PasswordToBytes(password == null ? new char[0] : password);
    try {
      PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(digest);
      gen.init(pw, salt, iterations);
      return ((KeyParameter) gen.generateDerivedMacParameters(digest.getDigestSize() * 8)).getKey();
    } finally {
      java.util.Arrays.fill(pw, (byte) 0);
    }
  }
}
