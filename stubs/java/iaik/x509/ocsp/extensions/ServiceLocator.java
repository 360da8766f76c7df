// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The OCSP ServiceLocator request extension (RFC 6960, 4.4.6):
 * SEQUENCE { issuer Name, locator AuthorityInfoAccessSyntax OPTIONAL }.
 */
public class ServiceLocator extends V3Extension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.7", "ServiceLocator");

  private Name issuer;
  /** The AuthorityInfoAccessSyntax as found, or null. */
  private ASN1Object locator;

  public ServiceLocator() {
  }

  public ServiceLocator(Name issuer) {
    this.issuer = issuer;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      issuer = new Name(obj.getComponentAt(0));
      locator = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid ServiceLocator: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer.toASN1Object());
    if (locator != null) {
      seq.addComponent(locator);
    }
    return seq;
  }

  public Name getIssuer() {
    return issuer;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "issuer: " + issuer;
  }
}
