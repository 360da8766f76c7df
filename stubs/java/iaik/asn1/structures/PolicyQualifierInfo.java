// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * PolicyQualifierInfo ::= SEQUENCE { policyQualifierId OBJECT IDENTIFIER, qualifier ANY }
 * (RFC 5280 4.2.1.4).
 */
public class PolicyQualifierInfo implements ASN1Type {

  private ObjectID policyQualifierId;
  private ASN1Object qualifier;

  /** An empty qualifier, to be decoded. */
  public PolicyQualifierInfo() {
  }

  public PolicyQualifierInfo(ObjectID policyQualifierId, ASN1Object qualifier) {
    this.policyQualifierId = policyQualifierId;
    this.qualifier = qualifier;
  }

  /** Decodes a PolicyQualifierInfo. */
  public PolicyQualifierInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1
        || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("PolicyQualifierInfo must be a SEQUENCE { OID, ANY }");
    }
    policyQualifierId = (ObjectID) obj.getComponentAt(0);
    qualifier = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(policyQualifierId);
    if (qualifier != null) {
      seq.addComponent(qualifier);
    }
    return seq;
  }

  public ObjectID getPolicyQualifierId() {
    return policyQualifierId;
  }

  public ASN1Object getQualifier() {
    return qualifier;
  }

  public String toString() {
    return policyQualifierId.getName() + (qualifier == null ? "" : ": " + qualifier);
  }
}
