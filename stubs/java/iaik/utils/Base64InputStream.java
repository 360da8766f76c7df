// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes Base64 (RFC 4648 4) from the underlying stream. The characters are looked up in
 * {@link #decoding}, a per-stream table that subclasses may change: 0..63 is a digit, IGNORE a
 * character to skip (white space), PAD the '=' padding, NOTIFY a character that, once a group of
 * four characters is complete, passes that group to {@link #notify(byte[])} instead of decoding
 * it, and TERMINATE a character that ends the Base64 data (it is consumed). Any other character
 * is skipped if the stream ignores invalid characters, else it raises a {@link Base64Exception}.
 */
public class Base64InputStream extends InputStream {

  /** Table value of a character to skip. */
  protected static final byte IGNORE = -1;
  /** Table value of the padding character. */
  protected static final byte PAD = -2;
  /** Table value of a character that makes the stream call {@link #notify(byte[])}. */
  protected static final byte NOTIFY = -3;
  /** Table value of a character that ends the Base64 data. */
  protected static final byte TERMINATE = -4;
  /** Table value of an invalid character. */
  protected static final byte INVALID = -5;

  private static final byte[] DEFAULT_DECODING = new byte[256];

  static {
    java.util.Arrays.fill(DEFAULT_DECODING, INVALID);
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < 64; i++) {
      DEFAULT_DECODING[alphabet.charAt(i)] = (byte) i;
    }
    DEFAULT_DECODING['='] = PAD;
    for (char c : new char[] { ' ', '\t', '\r', '\n', '\f' }) {
      DEFAULT_DECODING[c] = IGNORE;
    }
  }

  /** The stream the Base64 characters come from. */
  protected InputStream in;
  /** The decoding table of this stream (a copy; changes affect this stream only). */
  protected byte[] decoding = DEFAULT_DECODING.clone();

  private final boolean ignoreInvalid;
  private final byte[] decoded = new byte[3];
  private int decodedPos;
  private int decodedLen;
  private boolean eof;

  /** A strict decoder: invalid characters raise a Base64Exception. */
  public Base64InputStream(InputStream in) {
    this(in, false);
  }

  /**
   * @param ignoreInvalid whether characters outside the Base64 alphabet are skipped
   */
  public Base64InputStream(InputStream in, boolean ignoreInvalid) {
    this(in, ignoreInvalid, null);
  }

  /**
   * @param ignoreInvalid whether characters outside the Base64 alphabet are skipped
   * @param tableEntries pairs { character, table value } that change the decoding table, e.g.
   *        { '-', -4 } to end the data at a '-' (a MIME boundary)
   */
  public Base64InputStream(InputStream in, boolean ignoreInvalid, int[][] tableEntries) {
    this.in = in;
    this.ignoreInvalid = ignoreInvalid;
    if (tableEntries != null) {
      for (int[] e : tableEntries) {
        decoding[e[0]] = (byte) e[1];
      }
    }
  }

  /**
   * Called with the group of four characters that holds a NOTIFY character; the underlying stream
   * is positioned after that group. Does nothing here.
   */
  protected void notify(byte[] group) throws IOException {
  }

  /** Decodes the next group into the buffer; false at the end of the data. */
  private boolean decodeGroup() throws IOException {
    int[] digits = new int[4];
    byte[] raw = new byte[4];
    while (!eof) {
      int n = 0;
      int pads = 0;
      boolean notifyGroup = false;
      while (n + pads < 4) {
        int c = in.read();
        if (c < 0) {
          eof = true;
          break;
        }
        int v = decoding[c & 0xFF];
        if (v == IGNORE) {
          continue;
        }
        if (v == TERMINATE) {
          eof = true;
          break;
        }
        if (v == INVALID) {
          if (ignoreInvalid) {
            continue;
          }
          throw new Base64Exception("Invalid Base64 character 0x" + Integer.toHexString(c));
        }
        if (v == PAD) {
          if (n < 2) {
            throw new Base64Exception("Misplaced Base64 padding");
          }
          raw[n + pads] = (byte) c;
          pads++;
          continue;
        }
        if (pads > 0 && v != NOTIFY) {
          throw new Base64Exception("Base64 digit after padding");
        }
        if (v == NOTIFY) {
          notifyGroup = true;
        }
        raw[n + pads] = (byte) c;
        digits[n++] = v;
      }
      if (notifyGroup) {
        byte[] group = new byte[n + pads];
        System.arraycopy(raw, 0, group, 0, group.length);
        notify(group);
        continue;
      }
      if (n == 0) {
        continue;
      }
      if (n == 1) {
        throw new Base64Exception("Base64 data cut short");
      }
      int bits = 0;
      for (int i = 0; i < 4; i++) {
        bits = (bits << 6) | (i < n ? digits[i] : 0);
      }
      decoded[0] = (byte) (bits >> 16);
      decoded[1] = (byte) (bits >> 8);
      decoded[2] = (byte) bits;
      decodedPos = 0;
      decodedLen = n - 1;
      return true;
    }
    return false;
  }

  public int read() throws IOException {
    if (decodedPos == decodedLen && !decodeGroup()) {
      return -1;
    }
    return decoded[decodedPos++] & 0xFF;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int n = 0;
    while (n < len) {
      if (decodedPos == decodedLen && !decodeGroup()) {
        break;
      }
      int k = Math.min(len - n, decodedLen - decodedPos);
      System.arraycopy(decoded, decodedPos, buf, off + n, k);
      decodedPos += k;
      n += k;
      if (n > 0 && in.available() == 0 && decodedPos == decodedLen) {
        break; // do not block for more than is there
      }
    }
    return n == 0 ? -1 : n;
  }

  /** @return the decoded octets buffered plus an estimate of those the underlying stream holds */
  public int available() throws IOException {
    return (decodedLen - decodedPos) + (eof ? 0 : in.available() * 3 / 4);
  }

  public void close() throws IOException {
    in.close();
  }
}
