// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The OCSP AcceptableResponses request extension (RFC 6960, 4.4.3): SEQUENCE OF OBJECT IDENTIFIER
 * naming the response types the client understands.
 */
public class AcceptableResponses extends V3Extension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.4", "AcceptableResponses");

  private ObjectID[] responseTypes = new ObjectID[0];

  public AcceptableResponses() {
  }

  public AcceptableResponses(ObjectID[] responseTypes) {
    this.responseTypes = responseTypes.clone();
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      ObjectID[] t = new ObjectID[obj.countComponents()];
      for (int i = 0; i < t.length; i++) {
        t[i] = (ObjectID) obj.getComponentAt(i);
      }
      responseTypes = t;
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException("Invalid AcceptableResponses: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (ObjectID t : responseTypes) {
      seq.addComponent(t);
    }
    return seq;
  }

  public ObjectID[] getResponseTypes() {
    return responseTypes.clone();
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (ObjectID t : responseTypes) {
      sb.append(sb.length() == 0 ? "" : ", ").append(t.getName());
    }
    return sb.toString();
  }
}
