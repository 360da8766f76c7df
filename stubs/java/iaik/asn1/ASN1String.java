// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Common part of the character string types: the value is a String, encoded in the character set
 * of the type. toString() gives the string itself.
 */
abstract class ASN1String extends ASN1Object {

  protected String value = "";
  /** The decoded content octets, written again unchanged while the value is not set anew. */
  private byte[] raw;

  /** @return the character set of the content octets */
  abstract Charset charset();

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (String) value;
    raw = null;
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(raw != null ? raw : value.getBytes(charset()));
  }

  protected void decode(int length, InputStream is) throws IOException {
    byte[] b = is.readNBytes(length);
    if (b.length != length) {
      throw new IOException("Unexpected end of content");
    }
    value = new String(b, charset());
    raw = b;
  }

  public String toString() {
    return value;
  }
}
