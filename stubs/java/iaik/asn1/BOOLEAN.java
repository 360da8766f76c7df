// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 type BOOLEAN; the value is a Boolean (DER: TRUE is 0xFF).
 */
public class BOOLEAN extends ASN1Object {

  private boolean value;

  public BOOLEAN() {
    asnType = ASN.BOOLEAN;
  }

  public BOOLEAN(boolean value) {
    this();
    this.value = value;
  }

  public Object getValue() {
    return Boolean.valueOf(value);
  }

  public void setValue(Object value) {
    this.value = ((Boolean) value).booleanValue();
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(value ? 0xFF : 0x00);
  }

  protected void decode(int length, InputStream is) throws IOException {
    if (length != 1) {
      throw new IOException("BOOLEAN of length " + length);
    }
    value = is.read() != 0;
  }

  public String toString() {
    return super.toString() + value;
  }
}
