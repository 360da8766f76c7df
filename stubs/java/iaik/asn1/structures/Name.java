// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Name ::= SEQUENCE OF RelativeDistinguishedName (X.501, RFC 5280 4.1.2.4). The RDNs are kept in
 * encoding order (most significant first); the string forms list them the other way round, as
 * RFC 2253 does. Two names are equal if they match after folding case and collapsing spaces in
 * their string values.
 */
public class Name implements ASN1Type, Principal {

  private final Vector<RDN> rdns = new Vector<>();

  /** An empty name. */
  public Name() {
  }

  /** Decodes a Name. */
  public Name(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Decodes the DER encoding of a Name. */
  public Name(byte[] encoding) throws CodingException {
    decode(DerCoder.decode(encoding));
  }

  /**
   * Parses the string form of a name (RFC 2253).
   * @exception CodingException if the string is no valid name
   */
  public Name(String name) throws CodingException {
    try {
      rdns.addAll(new RFC2253NameParser(name).parse().rdns);
    } catch (RFC2253NameParserException e) {
      throw new CodingException("Invalid name '" + name + "': " + e.getMessage(), e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("Name must be a SEQUENCE OF RelativeDistinguishedName");
    }
    rdns.clear();
    for (int i = 0; i < obj.countComponents(); i++) {
      rdns.add(new RDN(obj.getComponentAt(i)));
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (RDN r : rdns) {
      seq.addComponent(r.toASN1Object());
    }
    return seq;
  }

  /** Appends an RDN (as the least significant one). */
  public void addRDN(RDN rdn) {
    rdns.add(rdn);
  }

  /** @return the RDNs, most significant first */
  public Enumeration elements() {
    return rdns.elements();
  }

  /** @return whether the name has no RDNs */
  public boolean isEmpty() {
    return rdns.isEmpty();
  }

  /**
   * @return the string values of all attributes of the given type, or null if there are none
   */
  public Object[] getRDNValues(ObjectID type) {
    Vector<String> v = new Vector<>();
    for (RDN r : rdns) {
      for (AVA a : r.avas) {
        if (a.type.equals(type)) {
          String s = a.stringValue();
          v.add(s != null ? s : a.value.toString());
        }
      }
    }
    return v.isEmpty() ? null : v.toArray();
  }

  /**
   * @return the RFC 2253 string form, with only the RFC 4514 keywords (CN, L, ST, O, OU, C,
   *         STREET, DC, UID); other types print as object identifiers with hex values
   * @exception RFC2253NameParserException not thrown by this implementation
   */
  public String getRFC2253String() throws RFC2253NameParserException {
    return toString(true);
  }

  private String toString(boolean strict) {
    StringBuilder b = new StringBuilder();
    for (int i = rdns.size() - 1; i >= 0; i--) {
      b.append(rdns.get(i).toString(strict));
      if (i > 0) {
        b.append(',');
      }
    }
    return b.toString();
  }

  /**
   * @return a form for comparing names: types as object identifiers, string values folded to
   *         lower case with spaces collapsed
   */
  public String getComparableString() {
    StringBuilder b = new StringBuilder();
    for (int i = rdns.size() - 1; i >= 0; i--) {
      b.append(rdns.get(i).comparable());
      if (i > 0) {
        b.append(',');
      }
    }
    return b.toString();
  }

  /** @return the string form (RFC 2253, with some further keywords such as EMAILADDRESS) */
  public String getName() {
    return toString(false);
  }

  public String toString() {
    return toString(false);
  }

  public boolean equals(Object o) {
    return o instanceof Name && getComparableString().equals(((Name) o).getComparableString());
  }

  public int hashCode() {
    return getComparableString().hashCode();
  }
}
