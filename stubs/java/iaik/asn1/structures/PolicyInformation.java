// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * PolicyInformation ::= SEQUENCE { policyIdentifier OBJECT IDENTIFIER,
 * policyQualifiers SEQUENCE SIZE (1..MAX) OF PolicyQualifierInfo OPTIONAL } (RFC 5280 4.2.1.4).
 */
public class PolicyInformation implements ASN1Type {

  private ObjectID policyIdentifier;
  private PolicyQualifierInfo[] policyQualifiers;

  /** An empty policy, to be decoded. */
  public PolicyInformation() {
  }

  /**
   * @param policyQualifiers the qualifiers, or null
   */
  public PolicyInformation(ObjectID policyIdentifier, PolicyQualifierInfo[] policyQualifiers) {
    this.policyIdentifier = policyIdentifier;
    this.policyQualifiers = policyQualifiers;
  }

  /** Decodes a PolicyInformation. */
  public PolicyInformation(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1
        || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("PolicyInformation must be a SEQUENCE { OID, ... }");
    }
    policyIdentifier = (ObjectID) obj.getComponentAt(0);
    policyQualifiers = null;
    if (obj.countComponents() > 1) {
      policyQualifiers = (PolicyQualifierInfo[]) ASN.parseSequenceOf(obj.getComponentAt(1),
          PolicyQualifierInfo.class);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(policyIdentifier);
    if (policyQualifiers != null && policyQualifiers.length > 0) {
      SEQUENCE q = new SEQUENCE();
      for (PolicyQualifierInfo p : policyQualifiers) {
        q.addComponent(p.toASN1Object());
      }
      seq.addComponent(q);
    }
    return seq;
  }

  public ObjectID getPolicyIdentifier() {
    return policyIdentifier;
  }

  /** @return the qualifiers, or null */
  public PolicyQualifierInfo[] getPolicyQualifiers() {
    return policyQualifiers;
  }

  public String toString() {
    return policyIdentifier.getName();
  }
}
