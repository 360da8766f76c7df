// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Encodes ASN.1 objects with the distinguished encoding rules (X.690 clause 10/11; a constructed
 * object flagged for the indefinite length form is written in that BER form) and decodes BER:
 * definite and indefinite lengths, primitive and constructed forms, all tag classes and
 * high tag numbers.
 */
public class DerCoder {

  protected DerCoder() {
  }

  // ---------------------------------------------------------------- encoding

  /**
   * @return the encoding of the object
   * @exception InternalErrorException if an encode listener fails
   */
  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      encodeTo(obj, out);
    } catch (IOException e) {
      throw new InternalErrorException("Encoding failed: " + e.getMessage(), e);
    }
    return out.toByteArray();
  }

  /**
   * Writes the encoding of the object to the stream.
   * @exception IOException if writing fails or an encode listener fails
   */
  public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
    try {
      encodeObject(obj, os);
    } catch (CodingException e) {
      IOException io = new IOException(e.getMessage());
      io.initCause(e);
      throw io;
    }
  }

  private static void encodeObject(ASN1Object o, OutputStream os)
      throws IOException, CodingException {
    o.fireEncodeListeners();
    ASN t = o.getAsnType();
    if (o instanceof CON_SPEC && ((CON_SPEC) o).isImplicitlyTagged()) {
      ASN1Object inner = (ASN1Object) o.getValue();
      inner.fireEncodeListeners();
      writeIdentifier(os, t.getTagClass(), inner.isConstructed(), t.getTag());
      writeBody(inner, os, o.isIndefiniteLength() || inner.isIndefiniteLength());
    } else {
      writeIdentifier(os, t.getTagClass(), o.isConstructed(), t.getTag());
      writeBody(o, os, o.isIndefiniteLength());
    }
  }

  /** Writes length and content octets. */
  private static void writeBody(ASN1Object o, OutputStream os, boolean indefinite)
      throws IOException, CodingException {
    if (o instanceof CON_SPEC && ((CON_SPEC) o).isImplicitlyTagged()) {
      // an implicit tag inside an implicit tag: the content is that of the innermost value
      ASN1Object inner = (ASN1Object) o.getValue();
      inner.fireEncodeListeners();
      writeBody(inner, os, indefinite || inner.isIndefiniteLength());
      return;
    }
    if (!o.isConstructed()) {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      o.encode(content);
      writeLength(os, content.size());
      content.writeTo(os);
      return;
    }
    if (o instanceof OCTET_STRING) {
      // a stream read in segments: always the indefinite form
      os.write(0x80);
      ((OCTET_STRING) o).writeSegments(os);
      os.write(0);
      os.write(0);
      return;
    }
    Vector<ASN1Object> components = components(o);
    if (indefinite && !(o instanceof SET && ((SET) o).isSorted())) {
      os.write(0x80);
      for (ASN1Object c : components) {
        encodeObject(c, os);
      }
      os.write(0);
      os.write(0);
      return;
    }
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    if (o instanceof SET && ((SET) o).isSorted()) {
      byte[][] encodings = new byte[components.size()][];
      for (int i = 0; i < encodings.length; i++) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        encodeObject(components.elementAt(i), b);
        encodings[i] = b.toByteArray();
      }
      Arrays.sort(encodings, Arrays::compareUnsigned);
      for (byte[] e : encodings) {
        content.write(e);
      }
    } else {
      for (ASN1Object c : components) {
        encodeObject(c, content);
      }
    }
    if (indefinite) {
      os.write(0x80);
      content.writeTo(os);
      os.write(0);
      os.write(0);
    } else {
      writeLength(os, content.size());
      content.writeTo(os);
    }
  }

  /** The components a constructed object encodes. */
  private static Vector<ASN1Object> components(ASN1Object o) {
    if (o instanceof ConstructedType) {
      return ((ConstructedType) o).content;
    }
    CON_SPEC c = (CON_SPEC) o;
    if (c.getDecodedComponents() != null) {
      return c.getDecodedComponents();
    }
    Vector<ASN1Object> v = new Vector<>();
    v.add((ASN1Object) c.getValue());
    return v;
  }

  static void writeIdentifier(OutputStream os, int tagClass, boolean constructed, int tag)
      throws IOException {
    int first = tagClass | (constructed ? ASN.CONSTRUCTED : 0);
    if (tag < 31) {
      os.write(first | tag);
      return;
    }
    os.write(first | 0x1F);
    int n = 0;
    for (int t = tag; t != 0; t >>>= 7) {
      n++;
    }
    for (int i = n - 1; i >= 0; i--) {
      os.write(((tag >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
    }
  }

  static void writeLength(OutputStream os, long length) throws IOException {
    if (length < 128) {
      os.write((int) length);
      return;
    }
    int n = 0;
    for (long l = length; l != 0; l >>>= 8) {
      n++;
    }
    os.write(0x80 | n);
    for (int i = n - 1; i >= 0; i--) {
      os.write((int) (length >>> (8 * i)) & 0xFF);
    }
  }

  // ---------------------------------------------------------------- decoding

  /**
   * Decodes one ASN.1 object.
   * @exception CodingException if the octets are no valid encoding, are cut short or leave octets
   *            over
   */
  public static ASN1Object decode(byte[] encoding) throws CodingException {
    if (encoding == null) {
      throw new CodingException("No encoding given");
    }
    ByteArrayInputStream in = new ByteArrayInputStream(encoding);
    ASN1Object o = decode(in);
    if (in.available() > 0) {
      throw new CodingException(in.available() + " octets after the end of the encoding");
    }
    return o;
  }

  /**
   * Decodes the next ASN.1 object of the stream, reading no further than its end.
   * @exception CodingException if the octets are no valid encoding or the stream ends early
   */
  public static ASN1Object decode(InputStream in) throws CodingException {
    try {
      Reader r = new Reader(in);
      ASN1Object o = readElement(r, 0);
      if (o == null) {
        throw new CodingException("Unexpected end-of-contents octets");
      }
      return o;
    } catch (IOException e) {
      throw new CodingException(e.getMessage(), e);
    }
  }

  /** Counts the octets read from a stream. */
  static final class Reader {
    final InputStream in;
    long pos;

    Reader(InputStream in) {
      this.in = in;
    }

    int read() throws IOException, CodingException {
      int b = in.read();
      if (b < 0) {
        throw new CodingException("Encoding cut short at octet " + pos);
      }
      pos++;
      return b;
    }

    byte[] readN(long n) throws IOException, CodingException {
      if (n > Integer.MAX_VALUE - 8) {
        throw new CodingException("Length " + n + " too large");
      }
      byte[] b = in.readNBytes((int) n); // reads in chunks, so a false length cannot exhaust memory
      pos += b.length;
      if (b.length != n) {
        throw new CodingException("Encoding cut short: " + n + " content octets expected, "
            + b.length + " found");
      }
      return b;
    }
  }

  private static final int MAX_DEPTH = 200;

  /**
   * Reads one element; null for end-of-contents octets.
   */
  private static ASN1Object readElement(Reader r, int depth) throws IOException, CodingException {
    if (depth > MAX_DEPTH) {
      throw new CodingException("Nesting too deep");
    }
    int id = r.read();
    int tagClass = id & 0xC0;
    boolean cons = (id & ASN.CONSTRUCTED) != 0;
    int tag = id & 0x1F;
    if (tag == 0x1F) {
      tag = 0;
      int b;
      do {
        b = r.read();
        if (tag > (Integer.MAX_VALUE >>> 7)) {
          throw new CodingException("Tag number too large");
        }
        tag = (tag << 7) | (b & 0x7F);
      } while ((b & 0x80) != 0);
    }
    long length = readLength(r);
    if (id == 0) {
      if (length != 0) {
        throw new CodingException("Invalid end-of-contents octets");
      }
      return null;
    }
    if (length < 0 && !cons) {
      throw new CodingException("Indefinite length for a primitive encoding");
    }
    ASN1Object o = tagClass == ASN.UNIVERSAL ? ASN.newInstance(tag) : null;
    if (o == null) {
      CON_SPEC c = new CON_SPEC(tagClass, tag);
      if (cons) {
        c.setDecodedComponents(readComponents(r, length, depth));
        c.setIndefiniteLength(length < 0);
      } else {
        c.setRawContent(r.readN(length));
      }
      return c;
    }
    if (o instanceof ConstructedType) {
      if (!cons) {
        throw new CodingException(o.getAsnType().getName() + " in primitive form");
      }
      ((ConstructedType) o).content.addAll(readComponents(r, length, depth));
      o.setIndefiniteLength(length < 0);
      return o;
    }
    byte[] content = cons ? joinSegments(readComponents(r, length, depth)) : r.readN(length);
    decodeContent(o, content);
    return o;
  }

  private static Vector<ASN1Object> readComponents(Reader r, long length, int depth)
      throws IOException, CodingException {
    Vector<ASN1Object> v = new Vector<>();
    if (length < 0) {
      ASN1Object c;
      while ((c = readElement(r, depth + 1)) != null) {
        v.addElement(c);
      }
      return v;
    }
    long end = r.pos + length;
    while (r.pos < end) {
      ASN1Object c = readElement(r, depth + 1);
      if (c == null) {
        throw new CodingException("End-of-contents octets in a definite length encoding");
      }
      v.addElement(c);
    }
    if (r.pos != end) {
      throw new CodingException("Component runs past the end of its enclosing encoding");
    }
    return v;
  }

  /**
   * Joins the segments of a constructed string encoding (X.690 8.21.6).
   */
  static byte[] joinSegments(Vector<ASN1Object> segments) throws CodingException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (ASN1Object s : segments) {
      if (s instanceof CON_SPEC || s instanceof ConstructedType) {
        throw new CodingException("Invalid segment of a constructed string");
      }
      try {
        s.encode(b);
      } catch (IOException e) {
        throw new CodingException(e.getMessage(), e);
      }
    }
    return b.toByteArray();
  }

  /**
   * Lets a primitive object read its content octets.
   */
  static void decodeContent(ASN1Object o, byte[] content) throws CodingException {
    try {
      o.decode(content.length, new ByteArrayInputStream(content));
    } catch (IOException | RuntimeException e) {
      throw new CodingException("Invalid " + o.getAsnType().getName() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Reads the length octets; -1 for the indefinite form.
   */
  static long readLength(Reader r) throws IOException, CodingException {
    int b = r.read();
    if (b < 0x80) {
      return b;
    }
    if (b == 0x80) {
      return -1;
    }
    int n = b & 0x7F;
    if (n > 7) {
      throw new CodingException("Length of " + n + " octets too large");
    }
    long length = 0;
    for (int i = 0; i < n; i++) {
      length = (length << 8) | r.read();
    }
    return length;
  }
}
