// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The syntax shared by the AuthorityInfoAccess and SubjectInfoAccess extensions (RFC 5280,
 * 4.2.2.1): SEQUENCE SIZE (1..MAX) OF AccessDescription.
 */
public abstract class InfoAccess extends V3Extension {

  private final Vector<AccessDescription> descriptions = new Vector<>();

  public InfoAccess() {
  }

  public InfoAccess(AccessDescription accessDescription) {
    if (accessDescription == null) {
      throw new IllegalArgumentException("accessDescription must not be null");
    }
    descriptions.addElement(accessDescription);
  }

  public void addAccessDescription(AccessDescription accessDescription) {
    descriptions.addElement(accessDescription);
  }

  public Enumeration getAccessDescriptions() {
    return descriptions.elements();
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    descriptions.clear();
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        descriptions.addElement(new AccessDescription(obj.getComponentAt(i)));
      }
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid access descriptions: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    try {
      for (AccessDescription ad : descriptions) {
        seq.addComponent(ad.toASN1Object());
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return seq;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (AccessDescription ad : descriptions) {
      sb.append(ad).append('\n');
    }
    return sb.toString();
  }
}
