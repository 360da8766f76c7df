// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

/**
 * The RC4 stream cipher over the project's {@link Rc4Cipher} engine; it takes no mode, padding or
 * parameters.
 */
public class RC4 extends EngineCipher {

  public RC4() {
    super(new Rc4Cipher());
  }
}
