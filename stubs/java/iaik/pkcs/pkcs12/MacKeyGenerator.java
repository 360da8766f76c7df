// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs12;

/**
 * The key generator "PKCS#12-MAC": derives the key of the PKCS #12 integrity MAC (RFC 7292,
 * Appendix B.2, ID 3, with SHA-1) as its superclass derives the encryption key.
 */
public final class MacKeyGenerator extends SecretKeyGenerator {

  public MacKeyGenerator() {
    super(3);
  }
}
