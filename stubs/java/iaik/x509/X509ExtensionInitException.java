// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import iaik.asn1.ObjectID;

/**
 * Signals that a stored extension could not be turned into its implementation class; carries the
 * extension's OID and criticality so a caller can tell whether a critical extension failed.
 */
public class X509ExtensionInitException extends X509ExtensionException {

  private static final long serialVersionUID = 1L;

  private final ObjectID oid;
  private final boolean critical;

  public X509ExtensionInitException(String message) {
    this(null, false, message);
  }

  public X509ExtensionInitException(ObjectID oid, boolean critical, String message) {
    super(message);
    this.oid = oid;
    this.critical = critical;
  }

  public ObjectID getOID() {
    return oid;
  }

  public boolean isCritical() {
    return critical;
  }
}
