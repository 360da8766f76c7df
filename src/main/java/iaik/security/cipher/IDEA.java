package iaik.security.cipher;

public class IDEA extends t {

  /**
   * Instantiates a new IDEA cipher.
   */
  public IDEA() {
    // The cipher behaviour comes from the IdeaCipher engine handed to t.
    super(new IdeaCipher());
  }

}
