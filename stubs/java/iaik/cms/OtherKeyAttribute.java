// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Arrays;

/**
 * OtherKeyAttribute (RFC 5652, 10.2.7):
 * <pre>
 * OtherKeyAttribute ::= SEQUENCE {
 *   keyAttrId OBJECT IDENTIFIER,
 *   keyAttr ANY DEFINED BY keyAttrId OPTIONAL }
 * </pre>
 * The attribute value is kept as a KeyAttribute; no attribute type is known here, so each is an
 * UnknownKeyAttribute holding the ASN.1 value as it came.
 */
public class OtherKeyAttribute implements ASN1Type {

  private KeyAttribute keyAttribute;

  public OtherKeyAttribute() {
  }

  public OtherKeyAttribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    ASN1Object id = obj.getComponentAt(0);
    if (!(id instanceof ObjectID)) {
      throw new CodingException("OtherKeyAttribute: keyAttrId must be an OBJECT IDENTIFIER");
    }
    keyAttribute = new UnknownKeyAttribute((ObjectID) id);
    if (obj.countComponents() > 1) {
      keyAttribute.decode(obj.getComponentAt(1));
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(keyAttribute.getKeyAttributeID());
    ASN1Object value = keyAttribute.toASN1Object();
    if (value != null) {
      seq.addComponent(value);
    }
    return seq;
  }

  /** Equal if the encodings are. */
  public boolean equals(Object obj) {
    return obj instanceof OtherKeyAttribute && Arrays.equals(
        DerCoder.encode(toASN1Object()), DerCoder.encode(((OtherKeyAttribute) obj).toASN1Object()));
  }

  public int hashCode() {
    return Arrays.hashCode(DerCoder.encode(toASN1Object()));
  }

  public String toString() {
    return keyAttribute.toString();
  }
}
