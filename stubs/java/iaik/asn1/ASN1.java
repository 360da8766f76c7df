// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An ASN.1 object together with its encoding.
 */
public class ASN1 {

  private final ASN1Object root;
  private final byte[] encoding;

  /** Decodes the given encoding. */
  public ASN1(byte[] encoding) throws CodingException {
    this.root = DerCoder.decode(encoding);
    this.encoding = encoding.clone();
  }

  /** Encodes the given object. */
  public ASN1(ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new CodingException("No ASN.1 object given");
    }
    this.root = obj;
    try {
      this.encoding = DerCoder.encode(obj);
    } catch (RuntimeException e) {
      throw new CodingException("Cannot encode: " + e.getMessage(), e);
    }
  }

  /** Decodes the next object of the stream. */
  public ASN1(InputStream in) throws CodingException, IOException {
    this(DerCoder.encode(DerCoder.decode(in)));
  }

  /** @return the object */
  public ASN1Object toASN1Object() {
    return root;
  }

  /** @return the encoding */
  public byte[] toByteArray() {
    return encoding.clone();
  }

  /** @return the number of components of the object (0 if it is not constructed) */
  public int countComponents() {
    try {
      return root.countComponents();
    } catch (CodingException e) {
      return 0;
    }
  }

  /** @return a component of the object */
  public ASN1Object getComponentAt(int index) throws CodingException {
    try {
      return root.getComponentAt(index);
    } catch (IndexOutOfBoundsException e) {
      throw new CodingException("No component " + index, e);
    }
  }

  /** @return the SHA-1 hash of the encoding */
  public byte[] fingerprint() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(encoding);
    } catch (NoSuchAlgorithmException e) {
      throw new iaik.utils.InternalErrorException(e);
    }
  }

  /** @return an indented listing of the object and all objects inside it */
  public static String print(ASN1Object obj) {
    StringBuilder b = new StringBuilder();
    print(obj, "", b);
    return b.toString();
  }

  private static void print(ASN1Object o, String indent, StringBuilder b) {
    b.append(indent);
    if (o instanceof ConstructedType || (o instanceof CON_SPEC && o.isConstructed()
        && !((CON_SPEC) o).isImplicitlyTagged())) {
      b.append(o instanceof CON_SPEC ? "[" + o.getAsnType().getTag() + "]"
          : o.getAsnType().getName()).append(" {\n");
      int n = ((o instanceof CON_SPEC) ? ((CON_SPEC) o).countComponents()
          : ((ConstructedType) o).countComponents());
      for (int i = 0; i < n; i++) {
        ASN1Object c = o instanceof CON_SPEC ? ((CON_SPEC) o).getComponentAt(i)
            : ((ConstructedType) o).getComponentAt(i);
        print(c, indent + "  ", b);
      }
      b.append(indent).append("}\n");
    } else if (o instanceof CON_SPEC && ((CON_SPEC) o).isImplicitlyTagged()) {
      b.append("[" + o.getAsnType().getTag() + "] IMPLICIT\n");
      print((ASN1Object) o.getValue(), indent + "  ", b);
    } else if (o instanceof ASN1String) {
      b.append(o.getAsnType().getName()).append(": \"").append(o).append("\"\n");
    } else if (o instanceof OCTET_STRING || o instanceof BIT_STRING) {
      byte[] v = (byte[]) o.getValue();
      b.append(o.getAsnType().getName()).append(": ");
      for (int i = 0; i < v.length && i < 32; i++) {
        b.append(String.format("%02X", v[i] & 0xFF));
      }
      b.append(v.length > 32 ? "... (" + v.length + " octets)\n" : "\n");
    } else if (o instanceof CON_SPEC) {
      b.append("[" + o.getAsnType().getTag() + "] primitive\n");
    } else {
      b.append(o.toString()).append('\n');
    }
  }
}
