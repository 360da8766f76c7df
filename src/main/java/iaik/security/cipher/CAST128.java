/*
 * Cipher class that hands a new j instance to superclass t.
 */
package iaik.security.cipher;

public class CAST128 extends t {
  public CAST128() {
    super(new j());
  }
}
