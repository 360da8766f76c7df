// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * DistributionPoint ::= SEQUENCE { distributionPoint [0] DistributionPointName OPTIONAL,
 * reasons [1] ReasonFlags OPTIONAL, cRLIssuer [2] GeneralNames OPTIONAL } (RFC 5280 4.2.1.13),
 * where DistributionPointName ::= CHOICE { fullName [0] GeneralNames,
 * nameRelativeToCRLIssuer [1] RelativeDistinguishedName }.
 */
public class DistributionPoint implements ASN1Type {

  /** GeneralNames (fullName) or RDN (nameRelativeToCRLIssuer), or null. */
  private Object distributionPointName;
  private BIT_STRING reasons;
  private GeneralNames cRLIssuer;

  /** An empty distribution point, to be decoded. */
  public DistributionPoint() {
  }

  /** A distribution point of the given full name. */
  public DistributionPoint(GeneralNames fullName) {
    distributionPointName = fullName;
  }

  /** Decodes a DistributionPoint. */
  public DistributionPoint(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("DistributionPoint must be a SEQUENCE");
    }
    distributionPointName = null;
    reasons = null;
    cRLIssuer = null;
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        switch (c.getAsnType().getTag()) {
          case 0: { // DistributionPointName is a CHOICE: explicit
            CON_SPEC n = (CON_SPEC) c.getValue();
            if (n.getAsnType().getTag() == 0) {
              n.forceImplicitlyTagged(ASN.SEQUENCE);
              distributionPointName = new GeneralNames((ASN1Object) n.getValue());
            } else {
              n.forceImplicitlyTagged(ASN.SET);
              SEQUENCE name = new SEQUENCE();
              name.addComponent((ASN1Object) n.getValue());
              distributionPointName = new Name(name).elements().nextElement();
            }
            break;
          }
          case 1:
            c.forceImplicitlyTagged(ASN.BIT_STRING);
            reasons = (BIT_STRING) c.getValue();
            break;
          case 2:
            c.forceImplicitlyTagged(ASN.SEQUENCE);
            cRLIssuer = new GeneralNames((ASN1Object) c.getValue());
            break;
          default:
            throw new CodingException("Invalid tag in DistributionPoint");
        }
      }
    } catch (ClassCastException | IllegalArgumentException e) {
      throw new CodingException("Invalid DistributionPoint: " + e.getMessage(), e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    if (distributionPointName instanceof GeneralNames) {
      seq.addComponent(new CON_SPEC(0,
          new CON_SPEC(0, ((GeneralNames) distributionPointName).toASN1Object(), true)));
    } else if (distributionPointName instanceof RDN) {
      seq.addComponent(new CON_SPEC(0,
          new CON_SPEC(1, ((RDN) distributionPointName).toASN1Object(), true)));
    }
    if (reasons != null) {
      seq.addComponent(new CON_SPEC(1, reasons, true));
    }
    if (cRLIssuer != null) {
      seq.addComponent(new CON_SPEC(2, cRLIssuer.toASN1Object(), true));
    }
    return seq;
  }

  /** @return the name: GeneralNames (fullName), RDN (relative to the CRL issuer), or null */
  public Object getDistributionPointName() {
    return distributionPointName;
  }

  /** @return the reason flags, or null */
  public BIT_STRING getReasonFlags() {
    return reasons;
  }

  /** @return the CRL issuer, or null */
  public GeneralNames getCrlIssuer() {
    return cRLIssuer;
  }

  public String toString() {
    return String.valueOf(distributionPointName);
  }
}
