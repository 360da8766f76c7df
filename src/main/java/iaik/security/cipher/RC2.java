package iaik.security.cipher;

/**
 * RC2 block cipher.
 */
public class RC2 extends EngineCipher {
  
  /**
   * Create a new RC2 cipher.
   */
  public RC2() {
    // All block work is delegated to the RC2 engine passed to the superclass.
    super(new RC2Engine());
  }
  
}
