// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Common part of SEQUENCE and SET: an ordered list of components.
 */
abstract class ConstructedType extends ASN1Object {

  protected Vector<ASN1Object> content = new Vector<>();

  protected ConstructedType() {
    constructed = true;
  }

  /** Appends a component. */
  public void addComponent(ASN1Object component) {
    content.addElement(component);
  }

  public int countComponents() {
    return content.size();
  }

  public ASN1Object getComponentAt(int index) {
    return content.elementAt(index);
  }

  /** @return the components in order */
  public Enumeration getComponents() {
    return content.elements();
  }

  /** @return the components as an ASN1Object[] */
  public Object getValue() {
    return content.toArray(new ASN1Object[0]);
  }

  /** Replaces the components by the given ASN1Object[]. */
  public void setValue(Object value) {
    content.removeAllElements();
    for (ASN1Object o : (ASN1Object[]) value) {
      content.addElement(o);
    }
  }

  public void setIndefiniteRecursive(boolean indefinite) {
    super.setIndefiniteRecursive(indefinite);
    for (ASN1Object o : content) {
      o.setIndefiniteRecursive(indefinite);
    }
  }

  /** Constructed content is written by the encoder, component by component. */
  protected void encode(OutputStream os) throws IOException {
    throw new IOException("constructed type has no primitive encoding");
  }

  protected void decode(int length, InputStream is) throws IOException {
    throw new IOException(asnType.getName() + " must use the constructed encoding");
  }

  public String toString() {
    return super.toString() + content.size() + " elements";
  }
}
