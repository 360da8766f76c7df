// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Vector;

/**
 * The ExtendedKeyUsage extension (RFC 5280, 4.2.1.12): SEQUENCE SIZE (1..MAX) OF KeyPurposeId.
 */
public class ExtendedKeyUsage extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

  public static final ObjectID anyExtendedKeyUsage = new ObjectID("2.5.29.37.0", "anyExtendedKeyUsage");
  public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1", "serverAuth");
  public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2", "clientAuth");
  public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3", "codeSigning");
  public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4", "emailProtection");
  public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8", "timeStamping");
  public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9", "OCSPSigning");

  private final Vector<ObjectID> purposes = new Vector<>();

  public ExtendedKeyUsage() {
  }

  public ExtendedKeyUsage(ObjectID[] keyPurposeIDs) {
    for (ObjectID id : keyPurposeIDs) {
      purposes.addElement(id);
    }
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    purposes.clear();
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        purposes.addElement((ObjectID) obj.getComponentAt(i));
      }
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException("Invalid ExtendedKeyUsage: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (ObjectID id : purposes) {
      seq.addComponent(id);
    }
    return seq;
  }

  public ObjectID[] getKeyPurposeIDs() {
    return purposes.toArray(new ObjectID[0]);
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (ObjectID id : purposes) {
      sb.append(sb.length() == 0 ? "" : ", ").append(id.getName());
    }
    return sb.toString();
  }
}
