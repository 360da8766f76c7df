// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads one body part of a multipart body in canonical form: its lines, whatever their line
 * ends, joined by CR LF, up to the next boundary delimiter line (which is consumed). The line end
 * before the delimiter line belongs to the delimiter (RFC 2046 5.1.1) and is not returned.
 */
public class CanonicalizingInputStream extends InputStream {

  private final LineInputStream in;
  private final String boundary;
  private byte[] line = new byte[0];
  private int pos;
  private boolean first = true;
  private boolean done;

  /**
   * @param in the multipart body, positioned at the start of the body part
   * @param boundary the boundary of the multipart
   */
  public CanonicalizingInputStream(LineInputStream in, String boundary) {
    this.in = in;
    this.boundary = boundary;
  }

  /** Reads the next line; false at the delimiter line or the end of the stream. */
  private boolean nextLine() throws IOException {
    if (done) {
      return false;
    }
    String l = in.readLine();
    if (l == null || (boundary != null && TrailingSpaceTrimmer.isBoundaryLine(l, boundary))) {
      done = true;
      return false;
    }
    line = ((first ? "" : "\r\n") + l).getBytes(StandardCharsets.ISO_8859_1);
    first = false;
    pos = 0;
    return true;
  }

  public int read() throws IOException {
    while (pos == line.length) {
      if (!nextLine()) {
        return -1;
      }
    }
    return line[pos++] & 0xFF;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    while (pos == line.length) {
      if (!nextLine()) {
        return -1;
      }
    }
    int n = Math.min(len, line.length - pos);
    System.arraycopy(line, pos, b, off, n);
    pos += n;
    return n;
  }
}
