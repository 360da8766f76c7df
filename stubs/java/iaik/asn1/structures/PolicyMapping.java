// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * PolicyMapping ::= SEQUENCE { issuerDomainPolicy CertPolicyId, subjectDomainPolicy CertPolicyId }
 * (RFC 5280 4.2.1.5).
 */
public class PolicyMapping implements ASN1Type {

  private ObjectID issuerDomainPolicy;
  private ObjectID subjectDomainPolicy;

  /** An empty mapping, to be decoded. */
  public PolicyMapping() {
  }

  public PolicyMapping(ObjectID issuerDomainPolicy, ObjectID subjectDomainPolicy) {
    this.issuerDomainPolicy = issuerDomainPolicy;
    this.subjectDomainPolicy = subjectDomainPolicy;
  }

  /** Decodes a PolicyMapping. */
  public PolicyMapping(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2
        || !obj.getComponentAt(0).isA(ASN.ObjectID) || !obj.getComponentAt(1).isA(ASN.ObjectID)) {
      throw new CodingException("PolicyMapping must be a SEQUENCE { OID, OID }");
    }
    issuerDomainPolicy = (ObjectID) obj.getComponentAt(0);
    subjectDomainPolicy = (ObjectID) obj.getComponentAt(1);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuerDomainPolicy);
    seq.addComponent(subjectDomainPolicy);
    return seq;
  }

  /** @return the issuer domain policy (an ObjectID) */
  public Object getIssuerDomainPolicy() {
    return issuerDomainPolicy;
  }

  /** @return the subject domain policy (an ObjectID) */
  public Object getSubjectDomainPolicy() {
    return subjectDomainPolicy;
  }

  public String toString() {
    return issuerDomainPolicy.getName() + " -> " + subjectDomainPolicy.getName();
  }
}
