// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

/**
 * An extension without a registered implementation: keeps its OID and its value as it was found.
 */
public class UnknownExtension extends V3Extension {

  private final ObjectID oid;
  private ASN1Object value;

  public UnknownExtension(ObjectID oid) {
    this.oid = oid;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) {
    this.value = obj;
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    if (value == null) {
      throw new X509ExtensionException("No value for unknown extension " + oid.getID());
    }
    return value;
  }

  /** Returns the DER encoding of the extension value. */
  public byte[] getValue() {
    return value == null ? null : DerCoder.encode(value);
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "Unknown extension " + oid.getID() + (critical ? " (critical)" : "");
  }
}
