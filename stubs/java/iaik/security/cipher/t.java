// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

/**
 * Base of the DES, IDEA and CAST128 ciphers: a JCA cipher over the engine each hands in.
 */
abstract class t extends EngineCipher {

  t(CipherEngine engine) {
    super(engine);
  }
}
