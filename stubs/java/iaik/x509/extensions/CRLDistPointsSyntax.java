// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The syntax shared by the CRLDistributionPoints and FreshestCRL extensions (RFC 5280, 4.2.1.13):
 * SEQUENCE SIZE (1..MAX) OF DistributionPoint.
 */
public abstract class CRLDistPointsSyntax extends V3Extension {

  private final Vector<DistributionPoint> points = new Vector<>();

  public CRLDistPointsSyntax() {
  }

  public CRLDistPointsSyntax(DistributionPoint distributionPoint) {
    points.addElement(distributionPoint);
  }

  public void addDistributionPoint(DistributionPoint distributionPoint) {
    points.addElement(distributionPoint);
  }

  public Enumeration getDistributionPoints() {
    return points.elements();
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    points.clear();
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        points.addElement(new DistributionPoint(obj.getComponentAt(i)));
      }
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid distribution points: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    try {
      for (DistributionPoint dp : points) {
        seq.addComponent(dp.toASN1Object());
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return seq;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (DistributionPoint dp : points) {
      sb.append(dp).append('\n');
    }
    return sb.toString();
  }
}
