// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * The ASN.1 type INTEGER; the value is a BigInteger (two's complement, fewest octets).
 */
public class INTEGER extends ASN1Object {

  private BigInteger value;

  public INTEGER() {
    asnType = ASN.INTEGER;
  }

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    this();
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (BigInteger) value;
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(value.toByteArray());
  }

  protected void decode(int length, InputStream is) throws IOException {
    if (length < 1) {
      throw new IOException(asnType.getName() + " without content octets");
    }
    byte[] b = is.readNBytes(length);
    if (b.length != length) {
      throw new IOException("Unexpected end of content");
    }
    value = new BigInteger(b);
  }

  public String toString() {
    return super.toString() + value;
  }
}
