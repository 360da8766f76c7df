// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * The BasicConstraints extension (RFC 5280, 4.2.1.9):
 * SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER (0..MAX) OPTIONAL }.
 */
public class BasicConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

  private boolean ca;
  /** -1 if absent. */
  private int pathLenConstraint = -1;

  public BasicConstraints() {
  }

  public BasicConstraints(boolean ca, int pathLenConstraint) {
    this.ca = ca;
    this.pathLenConstraint = pathLenConstraint;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    ca = false;
    pathLenConstraint = -1;
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        ASN1Object c = obj.getComponentAt(i);
        if (c.isA(ASN.BOOLEAN)) {
          ca = ((Boolean) c.getValue()).booleanValue();
        } else if (c.isA(ASN.INTEGER)) {
          pathLenConstraint = ((BigInteger) c.getValue()).intValue();
        } else {
          throw new X509ExtensionException("Unexpected BasicConstraints component " + c);
        }
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    if (ca) {
      seq.addComponent(new BOOLEAN(true));
    }
    if (pathLenConstraint >= 0) {
      seq.addComponent(new INTEGER(pathLenConstraint));
    }
    return seq;
  }

  /** Whether the subject is a CA. */
  public boolean ca() {
    return ca;
  }

  /** Returns the path length constraint, or -1 if there is none. */
  public int getPathLenConstraint() {
    return pathLenConstraint;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "cA = " + ca + (pathLenConstraint >= 0 ? ", pathLenConstraint = " + pathLenConstraint : "");
  }
}
