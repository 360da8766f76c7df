// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

/**
 * Password-based encryption with SHA-1 and 40-bit RC2 in CBC mode with PKCS#5 padding, key and IV
 * derived as PKCS#12 (RFC 7292, appendix B) says, as the JDK computes it. The key is a password
 * key of algorithm "PBE" of ASCII characters; the parameters are a PBEParameterSpec.
 */
public class PbeWithSHAAnd40BitRC2_CBC extends JdkCipher {

  public PbeWithSHAAnd40BitRC2_CBC() {
    super("PBEWithSHA1AndRC2_40", "CBC", "PKCS5Padding");
  }
}
