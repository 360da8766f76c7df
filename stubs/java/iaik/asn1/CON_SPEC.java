// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A context-specific tagged value [n]. Explicit tagging wraps the whole encoding of the value in a
 * constructed [n]; implicit tagging replaces the tag of the value by [n].
 * <p>
 * A decoder cannot tell the two apart: a decoded CON_SPEC keeps the components it held (or its
 * content octets, if primitive) and reads as explicit, {@link #getValue()} giving the first
 * component. {@link #forceImplicitlyTagged(ASN)} then reads the content as a value of the given
 * universal type.
 */
public class CON_SPEC extends ASN1Object {

  private ASN1Object value;
  private boolean implicit;
  /** Components of a decoded constructed encoding, while it is not re-read as implicit. */
  private Vector<ASN1Object> decoded;
  /** Content octets of a decoded primitive encoding, while it is not re-read as implicit. */
  private byte[] rawContent;

  /** Used by the decoder. */
  CON_SPEC(int tagClass, int tag) {
    asnType = new ASN(tag, tagClass == ASN.CONTEXT_SPECIFIC ? "CONTEXT SPECIFIC"
        : tagClass == ASN.UNIVERSAL ? "UNIVERSAL" : tagClass == ASN.APPLICATION ? "APPLICATION"
        : "PRIVATE", tagClass);
  }

  /**
   * An explicitly tagged value.
   * @param tag the tag number
   * @param value the value
   */
  public CON_SPEC(int tag, ASN1Object value) {
    this(tag, value, false);
  }

  /**
   * A tagged value.
   * @param tag the tag number
   * @param value the value
   * @param implicit whether the tag replaces the value's own tag
   */
  public CON_SPEC(int tag, ASN1Object value, boolean implicit) {
    this(ASN.CONTEXT_SPECIFIC, tag);
    this.value = value;
    this.implicit = implicit;
    constructed = implicit ? value.isConstructed() : true;
  }

  /** @return whether the tag replaces the value's own tag */
  public boolean isImplicitlyTagged() {
    return implicit;
  }

  /**
   * Reads the content of this (decoded) tagged value as a value of the given universal type, as
   * for an implicitly tagged field.
   */
  public void forceImplicitlyTagged(ASN type) {
    if (implicit) {
      return;
    }
    if (decoded == null && rawContent == null) {
      // built by the caller, not decoded: the value is already of its own type
      implicit = value != null && value.isA(type);
      if (!implicit) {
        throw new IllegalArgumentException("[" + asnType.getTag() + "] holds no " + type.getName());
      }
      return;
    }
    try {
      ASN1Object o = ASN.newInstance(type.getTag());
      if (o == null) {
        throw new IllegalArgumentException("No class registered for " + type.getName());
      }
      if (o instanceof ConstructedType) {
        Vector<ASN1Object> comps = decoded;
        if (comps == null) {
          // a primitive [n] cannot hold components; an empty one reads as an empty list
          if (rawContent != null && rawContent.length > 0) {
            throw new IllegalArgumentException("Primitive encoding for " + type.getName());
          }
          comps = new Vector<>();
        }
        for (ASN1Object c : comps) {
          ((ConstructedType) o).addComponent(c);
        }
        o.setIndefiniteLength(indefinite_length);
      } else if (rawContent != null) {
        DerCoder.decodeContent(o, rawContent);
      } else {
        // constructed form of a string type (BER): the segments are primitive strings
        DerCoder.decodeContent(o, DerCoder.joinSegments(decoded));
      }
      value = o;
      implicit = true;
      decoded = null;
      rawContent = null;
      constructed = o.isConstructed();
    } catch (CodingException e) {
      throw new IllegalArgumentException("Cannot read [" + asnType.getTag() + "] as "
          + type.getName() + ": " + e.getMessage(), e);
    }
  }

  /** Set by the decoder for a constructed encoding. */
  void setDecodedComponents(Vector<ASN1Object> components) {
    decoded = components;
    constructed = true;
    value = components.isEmpty() ? null : components.elementAt(0);
  }

  /** Set by the decoder for a primitive encoding. */
  void setRawContent(byte[] content) {
    rawContent = content;
    constructed = false;
  }

  /** Components held by a decoded constructed encoding (null otherwise). */
  Vector<ASN1Object> getDecodedComponents() {
    return decoded;
  }

  byte[] getRawContent() {
    return rawContent;
  }

  /** @return the tagged value (an ASN1Object) */
  public Object getValue() {
    return value;
  }

  /** Sets the tagged value (an ASN1Object). */
  public void setValue(Object value) {
    this.value = (ASN1Object) value;
    decoded = null;
    rawContent = null;
    constructed = implicit ? this.value.isConstructed() : true;
  }

  public int countComponents() {
    if (decoded != null) {
      return decoded.size();
    }
    return value == null ? 0 : 1;
  }

  public ASN1Object getComponentAt(int index) {
    if (decoded != null) {
      return decoded.elementAt(index);
    }
    if (index != 0 || value == null) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    return value;
  }

  public void setIndefiniteRecursive(boolean indefinite) {
    super.setIndefiniteRecursive(indefinite);
    if (value != null) {
      value.setIndefiniteRecursive(indefinite);
    }
  }

  protected void encode(OutputStream os) throws IOException {
    if (rawContent != null) {
      os.write(rawContent);
    } else {
      throw new IOException("[" + asnType.getTag() + "] has no primitive content");
    }
  }

  protected void decode(int length, InputStream is) throws IOException {
    byte[] b = is.readNBytes(length);
    if (b.length != length) {
      throw new IOException("Unexpected end of content");
    }
    setRawContent(b);
  }

  public String toString() {
    return "[" + asnType.getTag() + "]" + (implicit ? " IMPLICIT " : " ")
        + (value == null ? "" : value.toString());
  }
}
