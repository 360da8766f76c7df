// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.util.Date;

/**
 * The OCSP CrlID extension (RFC 6960, 4.4.2):
 * SEQUENCE { crlUrl [0] EXPLICIT IA5String OPTIONAL, crlNum [1] EXPLICIT INTEGER OPTIONAL,
 *            crlTime [2] EXPLICIT GeneralizedTime OPTIONAL }.
 */
public class CrlID extends V3Extension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.3", "CrlID");

  private String crlUrl;
  private BigInteger crlNum;
  private Date crlTime;

  public CrlID() {
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    crlUrl = null;
    crlNum = null;
    crlTime = null;
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        ASN1Object c = obj.getComponentAt(i);
        ASN1Object v = (ASN1Object) c.getValue();
        switch (c.getAsnType().getTag()) {
          case 0:
            crlUrl = (String) v.getValue();
            break;
          case 1:
            crlNum = (BigInteger) v.getValue();
            break;
          case 2:
            crlTime = new ChoiceOfTime(v).getDate();
            break;
          default:
            throw new X509ExtensionException("Unknown CrlID field [" + c.getAsnType().getTag() + "]");
        }
      }
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid CrlID: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (crlUrl != null) {
      seq.addComponent(new CON_SPEC(0, new IA5String(crlUrl)));
    }
    if (crlNum != null) {
      seq.addComponent(new CON_SPEC(1, new INTEGER(crlNum)));
    }
    if (crlTime != null) {
      ChoiceOfTime t = new ChoiceOfTime(crlTime);
      t.setEncodingType(ASN.GeneralizedTime);
      seq.addComponent(new CON_SPEC(2, t.toASN1Object()));
    }
    return seq;
  }

  public String getCrlUrl() {
    return crlUrl;
  }

  public BigInteger getCrlNum() {
    return crlNum;
  }

  public Date getCrlTime() {
    return crlTime;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "crlUrl: " + crlUrl + ", crlNum: " + crlNum + ", crlTime: " + crlTime;
  }
}
