// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 type OCTET STRING; the value is a byte[]. Built on a stream with a block size, the
 * content is read from the stream while encoding and written in the constructed, indefinite
 * length form in segments of that size (X.690 8.7.3), so it never has to be in memory at once.
 */
public class OCTET_STRING extends ASN1Object {

  private byte[] value;
  private InputStream stream;
  private int blockSize;

  public OCTET_STRING() {
    asnType = ASN.OCTET_STRING;
    value = new byte[0];
  }

  public OCTET_STRING(byte[] value) {
    this();
    this.value = value;
  }

  /** An octet string of all data of the stream, read when the value is needed. */
  public OCTET_STRING(InputStream stream) {
    this();
    this.stream = stream;
    value = null;
  }

  /**
   * An octet string of the data of the stream, encoded in segments of blockSize octets.
   */
  public OCTET_STRING(InputStream stream, int blockSize) {
    this(stream);
    this.blockSize = blockSize;
    constructed = blockSize > 0;
  }

  /** @return the whole content (reads the stream, if any) */
  public byte[] getWholeValue() {
    if (value == null) {
      try {
        value = stream.readAllBytes();
      } catch (IOException e) {
        throw new iaik.utils.InternalErrorException("Reading the octet string failed: "
            + e.getMessage(), e);
      }
      stream = null;
      constructed = false;
    }
    return value;
  }

  /** @return the content (byte[]) */
  public Object getValue() {
    return getWholeValue();
  }

  /** Sets the content (byte[]). */
  public void setValue(Object value) {
    this.value = (byte[]) value;
    stream = null;
    constructed = false;
  }

  protected void encode(OutputStream os) throws IOException {
    if (value == null) {
      value = stream.readAllBytes();
      stream = null;
    }
    os.write(value);
  }

  /** Writes the segments of the constructed form. */
  void writeSegments(OutputStream os) throws IOException {
    byte[] buf = new byte[blockSize];
    int n;
    while ((n = stream.readNBytes(buf, 0, blockSize)) > 0) {
      DerCoder.writeIdentifier(os, ASN.UNIVERSAL, false, ASN.OCTET_STRING.getTag());
      DerCoder.writeLength(os, n);
      os.write(buf, 0, n);
    }
  }

  protected void decode(int length, InputStream is) throws IOException {
    value = is.readNBytes(length);
    if (value.length != length) {
      throw new IOException("Unexpected end of content");
    }
  }

  public String toString() {
    return super.toString() + (value == null ? "(stream)" : value.length + " octets");
  }
}
