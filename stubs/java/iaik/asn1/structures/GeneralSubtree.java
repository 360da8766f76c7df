// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * GeneralSubtree ::= SEQUENCE { base GeneralName, minimum [0] BaseDistance DEFAULT 0,
 * maximum [1] BaseDistance OPTIONAL } (RFC 5280 4.2.1.10).
 */
public class GeneralSubtree implements ASN1Type {

  private GeneralName base;
  private int minimum;
  /** -1 if absent. */
  private int maximum = -1;

  /** An empty subtree, to be decoded. */
  public GeneralSubtree() {
  }

  public GeneralSubtree(GeneralName base) {
    this.base = base;
  }

  /** Decodes a GeneralSubtree. */
  public GeneralSubtree(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1) {
      throw new CodingException("GeneralSubtree must be a SEQUENCE");
    }
    base = new GeneralName(obj.getComponentAt(0));
    minimum = 0;
    maximum = -1;
    for (int i = 1; i < obj.countComponents(); i++) {
      ASN1Object c = obj.getComponentAt(i);
      if (!c.isA(ASN.CON_SPEC) || c.getAsnType().getTag() > 1) {
        throw new CodingException("Invalid component of GeneralSubtree");
      }
      try {
        ((CON_SPEC) c).forceImplicitlyTagged(ASN.INTEGER);
      } catch (IllegalArgumentException e) {
        throw new CodingException(e.getMessage(), e);
      }
      int v = ((BigInteger) ((ASN1Object) c.getValue()).getValue()).intValue();
      if (c.getAsnType().getTag() == 0) {
        minimum = v;
      } else {
        maximum = v;
      }
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(base.toASN1Object());
    if (minimum != 0) {
      seq.addComponent(new CON_SPEC(0, new INTEGER(minimum), true));
    }
    if (maximum >= 0) {
      seq.addComponent(new CON_SPEC(1, new INTEGER(maximum), true));
    }
    return seq;
  }

  public GeneralName getBase() {
    return base;
  }

  public int getMinimum() {
    return minimum;
  }

  /** @return the maximum, or -1 if absent */
  public int getMaximum() {
    return maximum;
  }

  public String toString() {
    return base.toString();
  }
}
