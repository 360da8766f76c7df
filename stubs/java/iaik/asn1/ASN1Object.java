// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Base class of every ASN.1 value. A subclass sets {@link #asnType}, keeps its value and writes and
 * reads its content octets; {@link DerCoder} adds tag and length around them.
 */
public abstract class ASN1Object {

  /** The tag of this object. */
  protected ASN asnType;
  /** Whether the encoding uses the constructed form. */
  protected boolean constructed;
  /** Whether the encoding uses the indefinite length form (constructed encodings only). */
  protected boolean indefinite_length;

  private Vector<Object[]> encodeListeners;

  protected ASN1Object() {
  }

  /** @return the tag of this object */
  public ASN getAsnType() {
    return asnType;
  }

  /**
   * Whether this object has the given type. For {@link ASN#CON_SPEC} any context-specific tag
   * matches.
   */
  public boolean isA(ASN type) {
    if (type == ASN.CON_SPEC) {
      return asnType != null && asnType.getTagClass() == ASN.CONTEXT_SPECIFIC;
    }
    return type.equals(asnType);
  }

  /** @return whether the encoding is constructed */
  public boolean isConstructed() {
    return constructed;
  }

  /** @return the value of this object */
  public abstract Object getValue();

  /** Sets the value of this object. */
  public abstract void setValue(Object value);

  /**
   * Writes the content octets of a primitive encoding.
   */
  protected abstract void encode(OutputStream os) throws IOException;

  /**
   * Reads the content octets of a primitive encoding.
   * @param length the number of content octets
   */
  protected abstract void decode(int length, InputStream is) throws IOException;

  /**
   * The number of components of a constructed object.
   * @exception CodingException if this object has no components
   */
  public int countComponents() throws CodingException {
    throw new CodingException(getClass().getName() + " has no components");
  }

  /**
   * A component of a constructed object.
   * @exception CodingException if this object has no components
   */
  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(getClass().getName() + " has no components");
  }

  /** Chooses the indefinite length form for a constructed encoding. */
  public void setIndefiniteLength(boolean indefinite) {
    indefinite_length = indefinite;
  }

  /** @return whether the indefinite length form is used */
  public boolean isIndefiniteLength() {
    return indefinite_length;
  }

  /** Chooses the length form for this object and all objects inside it. */
  public void setIndefiniteRecursive(boolean indefinite) {
    setIndefiniteLength(indefinite);
  }

  /**
   * Registers a listener that the encoder calls, with the given id, just before it encodes this
   * object; the listener may still set the value.
   */
  public void addEncodeListener(EncodeListener listener, int id) {
    if (encodeListeners == null) {
      encodeListeners = new Vector<>();
    }
    encodeListeners.addElement(new Object[] { listener, id });
  }

  /** Called by the encoder before it encodes this object. */
  void fireEncodeListeners() throws CodingException {
    if (encodeListeners != null) {
      for (Object[] l : encodeListeners) {
        ((EncodeListener) l[0]).encodeCalled(this, (Integer) l[1]);
      }
    }
  }

  public String toString() {
    return (asnType == null ? getClass().getName() : asnType.getName()) + ": ";
  }
}
