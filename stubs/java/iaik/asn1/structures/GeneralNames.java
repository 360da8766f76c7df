// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Vector;

/**
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName (RFC 5280 4.2.1.6).
 */
public class GeneralNames implements ASN1Type {

  private final Vector<GeneralName> names = new Vector<>();

  public GeneralNames() {
  }

  public GeneralNames(GeneralName name) {
    names.add(name);
  }

  /** Decodes GeneralNames. */
  public GeneralNames(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("GeneralNames must be a SEQUENCE");
    }
    names.clear();
    for (int i = 0; i < obj.countComponents(); i++) {
      names.add(new GeneralName(obj.getComponentAt(i)));
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (GeneralName n : names) {
      seq.addComponent(n.toASN1Object());
    }
    return seq;
  }

  public void addName(GeneralName name) {
    names.add(name);
  }

  /** @return the GeneralName elements */
  public Enumeration getNames() {
    return names.elements();
  }

  public boolean equals(Object o) {
    return o instanceof GeneralNames && names.equals(((GeneralNames) o).names);
  }

  public int hashCode() {
    return names.hashCode();
  }

  public String toString() {
    StringBuilder b = new StringBuilder();
    for (GeneralName n : names) {
      b.append(b.length() > 0 ? "\n" : "").append(n);
    }
    return b.toString();
  }
}
