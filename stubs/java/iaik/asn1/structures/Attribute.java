// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY } (X.501, RFC 5652 5.3).
 */
public class Attribute implements ASN1Type {

  private ObjectID type;
  private ASN1Object[] values;

  /** An empty attribute, to be decoded. */
  public Attribute() {
  }

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    this.values = values;
  }

  /** Decodes an Attribute. */
  public Attribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2
        || !obj.getComponentAt(0).isA(ASN.ObjectID) || !obj.getComponentAt(1).isA(ASN.SET)) {
      throw new CodingException("Attribute must be a SEQUENCE { OBJECT IDENTIFIER, SET OF }");
    }
    type = (ObjectID) obj.getComponentAt(0);
    ASN1Object set = obj.getComponentAt(1);
    values = new ASN1Object[set.countComponents()];
    for (int i = 0; i < values.length; i++) {
      values[i] = set.getComponentAt(i);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET();
    for (ASN1Object v : values) {
      set.addComponent(v);
    }
    seq.addComponent(set);
    return seq;
  }

  /** @return the attribute type */
  public ObjectID getType() {
    return type;
  }

  /** @return the attribute values */
  public ASN1Object[] getValue() {
    return values;
  }

  public String toString() {
    StringBuilder b = new StringBuilder(type.getName()).append(": ");
    for (int i = 0; i < values.length; i++) {
      b.append(i > 0 ? ", " : "").append(values[i]);
    }
    return b.toString();
  }
}
