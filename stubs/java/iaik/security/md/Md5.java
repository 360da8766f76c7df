// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.md;

/**
 * The MD5 message digest (RFC 1321).
 */
public class Md5 extends JdkDigest {

  public Md5() {
    super("MD5", "MD5");
  }
}
