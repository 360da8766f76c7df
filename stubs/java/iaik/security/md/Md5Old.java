// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.md;

/**
 * The MD5 class the IAIK provider serves instead of {@link Md5} when
 * IAIK.setUseOldMd5(true) was called. Its callers only need an MD5 digest under its own class
 * name; what set the older implementation apart is not known here, so it computes standard MD5
 * (RFC 1321).
 */
public class Md5Old extends JdkDigest {

  public Md5Old() {
    super("MD5", "MD5");
  }
}
