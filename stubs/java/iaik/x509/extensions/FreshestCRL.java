// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;

/**
 * The FreshestCRL extension (RFC 5280, 4.2.1.15), naming where delta CRLs are found.
 */
public class FreshestCRL extends CRLDistPointsSyntax {

  public static final ObjectID oid = new ObjectID("2.5.29.46", "FreshestCRL");

  public FreshestCRL() {
  }

  public FreshestCRL(DistributionPoint distributionPoint) {
    super(distributionPoint);
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public int hashCode() {
    return oid.hashCode();
  }
}
