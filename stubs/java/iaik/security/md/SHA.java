// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.md;

/**
 * The SHA-1 message digest (FIPS 180-4).
 */
public class SHA extends JdkDigest {

  public SHA() {
    super("SHA-1", "SHA-1");
  }
}
