// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Name;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the string form of a distinguished name (RFC 2253 3, RFC 4514 3): RDNs separated by ','
 * (or ';'), most significant last; attribute values joined by '+'; types as keywords or dotted
 * object identifiers (with an optional "OID." prefix); values as strings with '\' escapes (of a
 * special character or of UTF-8 octets in hex), as quoted strings, or as '#' and the hex of the
 * BER encoding. Spaces around separators are ignored.
 * <p>
 * String values become PrintableString where the characters allow it (IA5String for e-mail
 * addresses and domain components), UTF8String otherwise.
 */
public class RFC2253NameParser {

  private static final Map<String, String> KEYWORDS = new HashMap<>();

  static {
    String[][] k = { { "CN", "2.5.4.3" }, { "L", "2.5.4.7" }, { "ST", "2.5.4.8" },
        { "S", "2.5.4.8" }, { "SP", "2.5.4.8" }, { "O", "2.5.4.10" }, { "OU", "2.5.4.11" },
        { "C", "2.5.4.6" }, { "STREET", "2.5.4.9" }, { "DC", "0.9.2342.19200300.100.1.25" },
        { "UID", "0.9.2342.19200300.100.1.1" }, { "EMAILADDRESS", "1.2.840.113549.1.9.1" },
        { "EMAIL", "1.2.840.113549.1.9.1" }, { "E", "1.2.840.113549.1.9.1" },
        { "SERIALNUMBER", "2.5.4.5" }, { "T", "2.5.4.12" }, { "TITLE", "2.5.4.12" },
        { "SN", "2.5.4.4" }, { "SURNAME", "2.5.4.4" }, { "GIVENNAME", "2.5.4.42" },
        { "GN", "2.5.4.42" }, { "INITIALS", "2.5.4.43" }, { "GENERATIONQUALIFIER", "2.5.4.44" },
        { "DNQUALIFIER", "2.5.4.46" }, { "POSTALCODE", "2.5.4.17" } };
    for (String[] e : k) {
      KEYWORDS.put(e[0], e[1]);
    }
  }

  private final String dn;
  private int pos;

  /**
   * @param dn the string form of the name
   */
  public RFC2253NameParser(String dn) {
    this.dn = dn;
  }

  /**
   * @return the parsed name
   * @exception RFC2253NameParserException if the string is no valid name
   */
  public Name parse() throws RFC2253NameParserException {
    if (dn == null) {
      throw new RFC2253NameParserException("No name given");
    }
    pos = 0;
    java.util.Vector<SET> rdns = new java.util.Vector<>();
    skipSpaces();
    if (pos < dn.length()) {
      while (true) {
        rdns.add(parseRDN());
        skipSpaces();
        if (pos == dn.length()) {
          break;
        }
        char c = dn.charAt(pos);
        if (c != ',' && c != ';') {
          throw error("',' expected");
        }
        pos++;
        skipSpaces();
      }
    }
    SEQUENCE seq = new SEQUENCE();
    for (int i = rdns.size() - 1; i >= 0; i--) {
      seq.addComponent(rdns.get(i));
    }
    try {
      return new Name(seq);
    } catch (CodingException e) {
      throw new RFC2253NameParserException(e.getMessage());
    }
  }

  private RFC2253NameParserException error(String what) {
    return new RFC2253NameParserException(what + " at position " + pos + " of '" + dn + "'");
  }

  private void skipSpaces() {
    while (pos < dn.length() && dn.charAt(pos) == ' ') {
      pos++;
    }
  }

  private SET parseRDN() throws RFC2253NameParserException {
    SET rdn = new SET();
    while (true) {
      rdn.addComponent(parseAVA());
      skipSpaces();
      if (pos < dn.length() && dn.charAt(pos) == '+') {
        pos++;
        skipSpaces();
      } else {
        return rdn;
      }
    }
  }

  private SEQUENCE parseAVA() throws RFC2253NameParserException {
    int start = pos;
    while (pos < dn.length() && dn.charAt(pos) != '=') {
      pos++;
    }
    if (pos == dn.length()) {
      throw error("'=' expected");
    }
    String type = dn.substring(start, pos).trim();
    pos++;
    skipSpaces();
    String upper = type.toUpperCase(Locale.ROOT);
    if (upper.startsWith("OID.")) {
      type = type.substring(4);
    }
    String oid = KEYWORDS.get(upper);
    ObjectID typeId;
    try {
      typeId = ObjectID.getObjectID(oid != null ? oid : type);
    } catch (IllegalArgumentException e) {
      pos = start;
      throw error("Unknown attribute type '" + type + "'");
    }
    ASN1Object value;
    if (pos < dn.length() && dn.charAt(pos) == '#') {
      value = parseHexValue();
    } else {
      String s = pos < dn.length() && dn.charAt(pos) == '"' ? parseQuoted() : parseString();
      value = stringValue(typeId.getID(), s);
    }
    SEQUENCE ava = new SEQUENCE();
    ava.addComponent(typeId);
    ava.addComponent(value);
    return ava;
  }

  private ASN1Object parseHexValue() throws RFC2253NameParserException {
    pos++;
    int start = pos;
    while (pos < dn.length() && Character.digit(dn.charAt(pos), 16) >= 0) {
      pos++;
    }
    String hex = dn.substring(start, pos);
    if (hex.isEmpty() || hex.length() % 2 != 0) {
      throw error("Invalid hex value");
    }
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    try {
      return DerCoder.decode(b);
    } catch (CodingException e) {
      throw error("Invalid BER value (" + e.getMessage() + ")");
    }
  }

  private String parseQuoted() throws RFC2253NameParserException {
    pos++;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    while (true) {
      if (pos == dn.length()) {
        throw error("Closing '\"' expected");
      }
      char c = dn.charAt(pos);
      if (c == '"') {
        pos++;
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
      }
      if (c == '\\') {
        parseEscape(b);
      } else {
        append(b);
      }
    }
  }

  private String parseString() throws RFC2253NameParserException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // trailing unescaped spaces are not part of the value
    int keep = 0;
    while (pos < dn.length()) {
      char c = dn.charAt(pos);
      if (c == ',' || c == ';' || c == '+') {
        break;
      }
      if (c == '\\') {
        parseEscape(b);
        keep = b.size();
      } else if (c == '"') {
        throw error("Character '\"' must be escaped");
      } else {
        append(b);
        if (c != ' ') {
          keep = b.size();
        }
      }
    }
    byte[] v = b.toByteArray();
    return new String(v, 0, keep, StandardCharsets.UTF_8);
  }

  private void parseEscape(ByteArrayOutputStream b) throws RFC2253NameParserException {
    pos++;
    if (pos == dn.length()) {
      throw error("Escaped character expected");
    }
    char c = dn.charAt(pos);
    if (pos + 1 < dn.length() && Character.digit(c, 16) >= 0
        && Character.digit(dn.charAt(pos + 1), 16) >= 0) {
      b.write(Integer.parseInt(dn.substring(pos, pos + 2), 16));
      pos += 2;
    } else if (",=+<>#;\\\" ".indexOf(c) >= 0) {
      b.write(c);
      pos++;
    } else {
      throw error("Invalid escape '\\" + c + "'");
    }
  }

  /** Appends the character at pos (a whole surrogate pair) in UTF-8 and moves past it. */
  private void append(ByteArrayOutputStream b) {
    int cp = dn.codePointAt(pos);
    byte[] u = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
    b.write(u, 0, u.length);
    pos += Character.charCount(cp);
  }

  private static ASN1Object stringValue(String oid, String s) {
    if (oid.equals("1.2.840.113549.1.9.1") || oid.equals("0.9.2342.19200300.100.1.25")) {
      return new IA5String(s);
    }
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      boolean printable = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || " '()+,-./:=?".indexOf(c) >= 0;
      if (!printable) {
        return new UTF8String(s);
      }
    }
    return new PrintableString(s);
  }
}
