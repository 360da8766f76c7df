// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * GeneralName (RFC 5280 4.2.1.6), a CHOICE of tagged alternatives. The name is a String for
 * rfc822Name, dNSName and uniformResourceIdentifier, a Name for directoryName (explicitly tagged,
 * Name being a CHOICE), the address in text form for iPAddress (address/mask for the 8 or 32
 * octets of a name constraint), an ObjectID for registeredID, and the ASN1Object itself for the
 * other alternatives.
 */
public class GeneralName {

  public static final int otherName = 0;
  public static final int rfc822Name = 1;
  public static final int dNSName = 2;
  public static final int x400Address = 3;
  public static final int directoryName = 4;
  public static final int ediPartyName = 5;
  public static final int uniformResourceIdentifier = 6;
  public static final int iPAddress = 7;
  public static final int registeredID = 8;

  private int type;
  private Object name;

  /**
   * @param type one of the alternatives (e.g. {@link #dNSName})
   * @param name a String, a Name, an ObjectID or an ASN1Object, as the alternative needs
   * @exception IllegalArgumentException if the name does not fit the alternative
   */
  public GeneralName(int type, Object name) {
    if (type < 0 || type > 8 || name == null) {
      throw new IllegalArgumentException("Invalid GeneralName " + type);
    }
    if ((type == rfc822Name || type == dNSName || type == uniformResourceIdentifier)
        && !(name instanceof String) || type == directoryName && !(name instanceof Name)
        || type == registeredID && !(name instanceof ObjectID)
        || (type == otherName || type == x400Address || type == ediPartyName)
        && !(name instanceof ASN1Object)) {
      throw new IllegalArgumentException("Invalid name for GeneralName " + type + ": "
          + name.getClass().getName());
    }
    if (type == iPAddress) {
      addressBytes(name.toString());
    }
    this.type = type;
    this.name = name;
  }

  /** Decodes a GeneralName. */
  public GeneralName(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.CON_SPEC) || obj.getAsnType().getTag() > 8) {
      throw new CodingException("GeneralName must be context-specific [0]..[8]");
    }
    CON_SPEC c = (CON_SPEC) obj;
    type = c.getAsnType().getTag();
    try {
      switch (type) {
        case rfc822Name:
        case dNSName:
        case uniformResourceIdentifier:
          c.forceImplicitlyTagged(ASN.IA5String);
          name = ((ASN1Object) c.getValue()).getValue();
          break;
        case directoryName:
          name = new Name((ASN1Object) c.getValue());
          break;
        case iPAddress:
          c.forceImplicitlyTagged(ASN.OCTET_STRING);
          name = addressText((byte[]) ((ASN1Object) c.getValue()).getValue());
          break;
        case registeredID:
          c.forceImplicitlyTagged(ASN.ObjectID);
          name = c.getValue();
          break;
        default: // otherName, x400Address, ediPartyName: implicitly tagged SEQUENCEs
          c.forceImplicitlyTagged(ASN.SEQUENCE);
          name = c.getValue();
      }
    } catch (IllegalArgumentException | ClassCastException e) {
      throw new CodingException("Invalid GeneralName [" + type + "]: " + e.getMessage(), e);
    }
    if (name == null) {
      throw new CodingException("Empty GeneralName [" + type + "]");
    }
  }

  /** @return the alternative (e.g. {@link #dNSName}) */
  public int getType() {
    return type;
  }

  /** @return the name (see the class description for its type) */
  public Object getName() {
    return name;
  }

  public ASN1Object toASN1Object() throws CodingException {
    switch (type) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        return new CON_SPEC(type, new IA5String((String) name), true);
      case directoryName:
        return new CON_SPEC(type, ((Name) name).toASN1Object());
      case iPAddress:
        return new CON_SPEC(type, new OCTET_STRING(addressBytes((String) name)), true);
      default:
        return new CON_SPEC(type, (ASN1Object) name, true);
    }
  }

  private static String addressText(byte[] a) throws CodingException {
    try {
      if (a.length == 4 || a.length == 16) {
        return InetAddress.getByAddress(a).getHostAddress();
      }
      if (a.length == 8 || a.length == 32) {
        int h = a.length / 2;
        return InetAddress.getByAddress(Arrays.copyOf(a, h)).getHostAddress() + "/"
            + InetAddress.getByAddress(Arrays.copyOfRange(a, h, a.length)).getHostAddress();
      }
    } catch (UnknownHostException e) {
      // cannot happen for these lengths
    }
    throw new CodingException("Invalid iPAddress of " + a.length + " octets");
  }

  /** Parses an address literal (or address/mask); never asks a name service. */
  private static byte[] addressBytes(String s) {
    int slash = s.indexOf('/');
    if (slash >= 0) {
      byte[] a = addressBytes(s.substring(0, slash));
      byte[] m = addressBytes(s.substring(slash + 1));
      byte[] r = Arrays.copyOf(a, a.length + m.length);
      System.arraycopy(m, 0, r, a.length, m.length);
      return r;
    }
    boolean v4 = s.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    boolean v6 = s.indexOf(':') >= 0 && s.matches("[0-9A-Fa-f:.]+");
    if (!v4 && !v6) {
      throw new IllegalArgumentException("Not an IP address: " + s);
    }
    try {
      return InetAddress.getByName(s).getAddress();
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException("Not an IP address: " + s, e);
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof GeneralName)) {
      return false;
    }
    try {
      return Arrays.equals(DerCoder.encode(toASN1Object()),
          DerCoder.encode(((GeneralName) o).toASN1Object()));
    } catch (CodingException e) {
      return false;
    }
  }

  public int hashCode() {
    return type * 31 + name.toString().hashCode();
  }

  public String toString() {
    String[] t = { "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
        "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };
    return t[type] + ": " + name;
  }
}
