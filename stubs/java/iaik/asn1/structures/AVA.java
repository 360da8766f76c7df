// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY } (X.501), and its
 * string form (RFC 2253 2.3/2.4).
 */
final class AVA {

  /** RFC 4514 3 keywords; every other type prints as a dotted object identifier. */
  private static final Map<String, String> STRICT = new HashMap<>();
  /** Further common keywords, for the display form (toString). */
  private static final Map<String, String> DISPLAY = new HashMap<>();

  static {
    String[][] strict = { { "2.5.4.3", "CN" }, { "2.5.4.7", "L" }, { "2.5.4.8", "ST" },
        { "2.5.4.10", "O" }, { "2.5.4.11", "OU" }, { "2.5.4.6", "C" }, { "2.5.4.9", "STREET" },
        { "0.9.2342.19200300.100.1.25", "DC" }, { "0.9.2342.19200300.100.1.1", "UID" } };
    for (String[] s : strict) {
      STRICT.put(s[0], s[1]);
      DISPLAY.put(s[0], s[1]);
    }
    String[][] display = { { "1.2.840.113549.1.9.1", "EMAILADDRESS" },
        { "2.5.4.5", "SERIALNUMBER" }, { "2.5.4.12", "T" }, { "2.5.4.4", "SN" },
        { "2.5.4.42", "GIVENNAME" }, { "2.5.4.43", "INITIALS" },
        { "2.5.4.44", "GENERATIONQUALIFIER" }, { "2.5.4.46", "DNQUALIFIER" } };
    for (String[] s : display) {
      DISPLAY.put(s[0], s[1]);
    }
  }

  final ObjectID type;
  final ASN1Object value;

  AVA(ObjectID type, ASN1Object value) {
    this.type = type;
    this.value = value;
  }

  AVA(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2
        || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("AttributeTypeAndValue must be a SEQUENCE { OID, ANY }");
    }
    type = (ObjectID) obj.getComponentAt(0);
    value = obj.getComponentAt(1);
  }

  ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    seq.addComponent(value);
    return seq;
  }

  /** @return the value as a String, or null if it is no character string */
  String stringValue() {
    Object v = value.getValue();
    return v instanceof String && !value.isA(ASN.ObjectID) && !value.isA(ASN.UTCTime)
        && !value.isA(ASN.GeneralizedTime) ? (String) v : null;
  }

  /**
   * @param strict whether only the RFC 4514 keywords are used
   */
  String toString(boolean strict) {
    String keyword = (strict ? STRICT : DISPLAY).get(type.getID());
    String s = stringValue();
    if (keyword == null || s == null) {
      return (keyword != null ? keyword : type.getID()) + "=#" + hex(DerCoder.encode(value));
    }
    return keyword + "=" + escape(s);
  }

  /** The form used to compare names: dotted type, value folded to lower case, spaces collapsed. */
  String comparable() {
    String s = stringValue();
    if (s == null) {
      return type.getID() + "=#" + hex(DerCoder.encode(value));
    }
    return type.getID() + "=" + escape(s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT));
  }

  /** Escapes a string value as RFC 2253 2.4 requires. */
  static String escape(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (",+\"\\<>;".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' '))
          || (i == s.length() - 1 && c == ' ')) {
        b.append('\\').append(c);
      } else if (c < 0x20 || c == 0x7F) {
        b.append('\\').append(String.format("%02X", (int) c));
      } else {
        b.append(c);
      }
    }
    return b.toString();
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) {
      s.append(String.format("%02X", x & 0xFF));
    }
    return s.toString();
  }
}
