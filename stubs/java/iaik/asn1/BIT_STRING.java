// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 type BIT STRING; the value is the byte[] of the bits, bit 0 being the most
 * significant bit of the first byte (X.690 8.6).
 */
public class BIT_STRING extends ASN1Object {

  private byte[] value;
  private int unusedBits;

  public BIT_STRING() {
    asnType = ASN.BIT_STRING;
    value = new byte[0];
  }

  /** A bit string of all bits of the given bytes. */
  public BIT_STRING(byte[] value) {
    this();
    this.value = value;
  }

  /** A bit string of the given bits, bits[0] being bit 0. */
  public BIT_STRING(boolean[] bits) {
    this();
    value = new byte[(bits.length + 7) / 8];
    for (int i = 0; i < bits.length; i++) {
      if (bits[i]) {
        value[i / 8] |= 0x80 >>> (i % 8);
      }
    }
    unusedBits = value.length * 8 - bits.length;
  }

  /**
   * A bit string of the given '0'/'1' characters, the first character being bit 0.
   * @exception IllegalArgumentException for any other character
   */
  public BIT_STRING(String binaryString) {
    this(toBits(binaryString));
  }

  private static boolean[] toBits(String s) {
    boolean[] bits = new boolean[s.length()];
    for (int i = 0; i < bits.length; i++) {
      char c = s.charAt(i);
      if (c != '0' && c != '1') {
        throw new IllegalArgumentException("Not a binary string: " + s);
      }
      bits[i] = c == '1';
    }
    return bits;
  }

  /** @return the bits as '0'/'1' characters, bit 0 first */
  public String getBinaryString() {
    int n = value.length * 8 - unusedBits;
    StringBuilder b = new StringBuilder(n);
    for (int i = 0; i < n; i++) {
      b.append((value[i / 8] & (0x80 >>> (i % 8))) != 0 ? '1' : '0');
    }
    return b.toString();
  }

  /** @return the number of unused bits in the last byte */
  public int getUnusedBits() {
    return unusedBits;
  }

  /** @return the bytes of the bit string (byte[]) */
  public Object getValue() {
    return value;
  }

  /** Sets the bits to all bits of the given byte[]. */
  public void setValue(Object value) {
    this.value = (byte[]) value;
    unusedBits = 0;
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(unusedBits);
    if (value.length > 0 && unusedBits > 0) {
      // DER: the unused bits are zero
      os.write(value, 0, value.length - 1);
      os.write(value[value.length - 1] & (0xFF << unusedBits));
    } else {
      os.write(value);
    }
  }

  protected void decode(int length, InputStream is) throws IOException {
    if (length < 1) {
      throw new IOException("BIT STRING without content octets");
    }
    byte[] b = is.readNBytes(length);
    if (b.length != length) {
      throw new IOException("Unexpected end of content");
    }
    unusedBits = b[0] & 0xFF;
    if (unusedBits > 7 || (length == 1 && unusedBits != 0)) {
      throw new IOException("Invalid number of unused bits: " + unusedBits);
    }
    value = new byte[length - 1];
    System.arraycopy(b, 1, value, 0, value.length);
  }

  public String toString() {
    return super.toString() + (value.length * 8 - unusedBits) + " bits";
  }
}
