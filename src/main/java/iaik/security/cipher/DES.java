/*
 * Cipher class that hands a new m instance to superclass t.
 */
package iaik.security.cipher;

public class DES extends t {

  public DES() {
    super(new m());
  }

}
