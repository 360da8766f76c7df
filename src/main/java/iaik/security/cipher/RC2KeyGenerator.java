/*
 * Passes the algorithm name "RC2" and three fixed sizes to the superclass constructor.
 */
package iaik.security.cipher;

public class RC2KeyGenerator extends KeySizeRangeKeyGenerator {
  
  public RC2KeyGenerator() {
    super("RC2", 40, 128, 128);
  }

}
