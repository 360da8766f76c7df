// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * AccessDescription ::= SEQUENCE { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }
 * (RFC 5280 4.2.2.1).
 */
public class AccessDescription implements ASN1Type {

  private ObjectID accessMethod;
  private GeneralName accessLocation;

  /** An empty description, to be decoded. */
  public AccessDescription() {
  }

  public AccessDescription(ObjectID accessMethod, GeneralName accessLocation) {
    this.accessMethod = accessMethod;
    this.accessLocation = accessLocation;
  }

  /** Decodes an AccessDescription. */
  public AccessDescription(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2
        || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("AccessDescription must be a SEQUENCE { OID, GeneralName }");
    }
    accessMethod = (ObjectID) obj.getComponentAt(0);
    accessLocation = new GeneralName(obj.getComponentAt(1));
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(accessMethod);
    seq.addComponent(accessLocation.toASN1Object());
    return seq;
  }

  public ObjectID getAccessMethod() {
    return accessMethod;
  }

  public GeneralName getAccessLocation() {
    return accessLocation;
  }

  public String toString() {
    return accessMethod.getName() + ": " + accessLocation;
  }
}
