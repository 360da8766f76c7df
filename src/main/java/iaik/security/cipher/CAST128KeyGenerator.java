package iaik.security.cipher;

public class CAST128KeyGenerator extends v {

  /**
   * Constructs a new CAST128 key generator.
   */
  public CAST128KeyGenerator() {
    // Key-length arguments are passed to v; the CAST128 range is given as 40 and 128.
    super("CAST128", 40, 128, 128);
  }
    
}
