// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

/**
 * Password-based encryption with MD5 and DES in CBC mode with PKCS#5 padding (PBES1, RFC 8018,
 * 6.1), as the JDK computes it. The key is a password key of algorithm "PBE" ({@link PBEKey});
 * the parameters are a PBEParameterSpec (salt and iteration count).
 */
public class PbeWithMD5AndDES_CBC extends JdkCipher {

  public PbeWithMD5AndDES_CBC() {
    super("PBEWithMD5AndDES", "CBC", "PKCS5Padding");
  }
}
