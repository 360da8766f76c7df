// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SET;

import java.util.Vector;

/**
 * RelativeDistinguishedName ::= SET SIZE (1..MAX) OF AttributeTypeAndValue (X.501).
 */
public class RDN {

  final Vector<AVA> avas = new Vector<>();

  public RDN() {
  }

  RDN(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SET) || obj.countComponents() < 1) {
      throw new CodingException("RelativeDistinguishedName must be a non-empty SET");
    }
    for (int i = 0; i < obj.countComponents(); i++) {
      avas.add(new AVA(obj.getComponentAt(i)));
    }
  }

  ASN1Object toASN1Object() {
    SET set = new SET();
    for (AVA a : avas) {
      set.addComponent(a.toASN1Object());
    }
    return set;
  }

  String toString(boolean strict) {
    StringBuilder b = new StringBuilder();
    for (AVA a : avas) {
      if (b.length() > 0) {
        b.append('+');
      }
      b.append(a.toString(strict));
    }
    return b.toString();
  }

  String comparable() {
    // the values of a multi-valued RDN form a set: order them
    String[] parts = new String[avas.size()];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = avas.get(i).comparable();
    }
    java.util.Arrays.sort(parts);
    return String.join("+", parts);
  }

  /** @return the RFC 2253 form of this RDN */
  public String toString() {
    return toString(false);
  }
}
