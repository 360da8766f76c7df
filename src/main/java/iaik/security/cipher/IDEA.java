package iaik.security.cipher;

public class IDEA extends t {

  /**
   * Instantiates a new IDEA cipher.
   */
  public IDEA() {
    // The cipher behaviour comes from the n instance handed to t.
    super(new n());
  }

}
