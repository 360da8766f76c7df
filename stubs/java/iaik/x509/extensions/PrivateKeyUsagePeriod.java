// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/**
 * The PrivateKeyUsagePeriod extension (RFC 3280, 4.2.1.4):
 * SEQUENCE { notBefore [0] IMPLICIT GeneralizedTime OPTIONAL, notAfter [1] IMPLICIT GeneralizedTime OPTIONAL }.
 */
public class PrivateKeyUsagePeriod extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.16", "PrivateKeyUsagePeriod");

  private Date notBefore;
  private Date notAfter;

  public PrivateKeyUsagePeriod() {
  }

  public PrivateKeyUsagePeriod(Date notBefore, Date notAfter) {
    this.notBefore = notBefore;
    this.notAfter = notAfter;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    notBefore = null;
    notAfter = null;
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        c.forceImplicitlyTagged(ASN.GeneralizedTime);
        Date d = new ChoiceOfTime((ASN1Object) c.getValue()).getDate();
        if (c.getAsnType().getTag() == 0) {
          notBefore = d;
        } else {
          notAfter = d;
        }
      }
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid PrivateKeyUsagePeriod: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (notBefore != null) {
      seq.addComponent(new CON_SPEC(0, generalizedTime(notBefore), true));
    }
    if (notAfter != null) {
      seq.addComponent(new CON_SPEC(1, generalizedTime(notAfter), true));
    }
    return seq;
  }

  private static ASN1Object generalizedTime(Date d) {
    ChoiceOfTime t = new ChoiceOfTime(d);
    t.setEncodingType(ASN.GeneralizedTime);
    return t.toASN1Object();
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public Date getNotAfter() {
    return notAfter;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "notBefore: " + notBefore + ", notAfter: " + notAfter;
  }
}
