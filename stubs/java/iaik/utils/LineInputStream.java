// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that can also read lines (ended by LF, CR LF or CR), reading no octet beyond the
 * line end, so the rest of the stream can be read as octets.
 */
public class LineInputStream extends PushbackInputStream {

  public LineInputStream(InputStream in) {
    super(in, 1);
  }

  /**
   * @return the next line without its line end (ISO-8859-1), or null at the end of the stream
   */
  public String readLine() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c = read();
    if (c < 0) {
      return null;
    }
    while (c >= 0 && c != '\n') {
      if (c == '\r') {
        int next = read();
        if (next >= 0 && next != '\n') {
          unread(next);
        }
        break;
      }
      b.write(c);
      c = read();
    }
    return b.toString("ISO-8859-1");
  }
}
