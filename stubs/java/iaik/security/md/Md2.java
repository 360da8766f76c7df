// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.md;

/**
 * The MD2 message digest (RFC 1319).
 */
public class Md2 extends JdkDigest {

  public Md2() {
    super("MD2", "MD2");
  }
}
