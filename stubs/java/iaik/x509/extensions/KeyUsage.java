// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The KeyUsage extension (RFC 5280, 4.2.1.3): a BIT STRING of named bits. Bit n of the BIT STRING
 * is the value 1 &lt;&lt; n here, so digitalSignature is 1, nonRepudiation 2, keyEncipherment 4
 * and so on.
 */
public class KeyUsage extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

  public static final int digitalSignature = 1;
  public static final int nonRepudiation = 2;
  public static final int keyEncipherment = 4;
  public static final int dataEncipherment = 8;
  public static final int keyAgreement = 16;
  public static final int keyCertSign = 32;
  public static final int cRLSign = 64;
  public static final int encipherOnly = 128;
  public static final int decipherOnly = 256;

  private static final String[] NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
    "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

  private int usage;

  public KeyUsage() {
  }

  /** Creates a KeyUsage with the given bits (an OR of the constants of this class). */
  public KeyUsage(int usage) {
    this.usage = usage;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    String bits;
    try {
      bits = ((BIT_STRING) obj).getBinaryString();
    } catch (ClassCastException e) {
      throw new X509ExtensionException("KeyUsage must be a BIT STRING");
    }
    usage = 0;
    for (int i = 0; i < bits.length() && i < 31; i++) {
      if (bits.charAt(i) == '1') {
        usage |= 1 << i;
      }
    }
  }

  public ASN1Object toASN1Object() {
    StringBuilder bits = new StringBuilder();
    for (int i = 0; (usage >>> i) != 0; i++) {
      bits.append((usage & (1 << i)) != 0 ? '1' : '0');
    }
    return new BIT_STRING(bits.toString());
  }

  /** Returns the usage bits. */
  public int get() {
    return usage;
  }

  public void set(int usage) {
    this.usage = usage;
  }

  /** Whether all the given usage bits are set. */
  public boolean isSet(int usage) {
    return (this.usage & usage) == usage;
  }

  /** Returns the usage as array indexed by bit number (at least the nine named bits). */
  public boolean[] getBooleanArray() {
    int n = Math.max(9, 32 - Integer.numberOfLeadingZeros(usage));
    boolean[] b = new boolean[n];
    for (int i = 0; i < n; i++) {
      b[i] = (usage & (1 << i)) != 0;
    }
    return b;
  }

  public int hashCode() {
    return usage;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < NAMES.length; i++) {
      if ((usage & (1 << i)) != 0) {
        sb.append(sb.length() == 0 ? "" : " | ").append(NAMES[i]);
      }
    }
    return sb.toString();
  }
}
