// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 type NULL; no content octets, the value is null.
 */
public class NULL extends ASN1Object {

  public NULL() {
    asnType = ASN.NULL;
  }

  public Object getValue() {
    return null;
  }

  public void setValue(Object value) {
  }

  protected void encode(OutputStream os) {
  }

  protected void decode(int length, InputStream is) throws IOException {
    if (length != 0) {
      throw new IOException("NULL with " + length + " content octets");
    }
  }

  public String toString() {
    return asnType.getName();
  }
}
