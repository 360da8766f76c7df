// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.smime;

/** Parameters of the PKCS#7 S/MIME classes. */
public class SMimeParameters {

  /** The subtype of the application content type of enveloped (encrypted) content. */
  static String encryptedContentSubtype = "x-pkcs7-mime";

  private SMimeParameters() {
  }
}
