package iaik.security.cipher;

public class IDEAKeyGenerator extends v {

  /** Constructs a new IDEA key generator. */
  public IDEAKeyGenerator() {
    // IDEA keys have a fixed 128-bit length.
    super("IDEA", 128);
  }

}
