// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the underlying stream through and keeps a copy of every octet read.
 */
public class TracedInputStream extends FilterInputStream {

  private final ByteArrayOutputStream trace = new ByteArrayOutputStream();

  public TracedInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    int b = super.read();
    if (b >= 0) {
      trace.write(b);
    }
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    int n = super.read(buf, off, len);
    if (n > 0) {
      trace.write(buf, off, n);
    }
    return n;
  }

  public long skip(long n) throws IOException {
    long skipped = 0;
    while (skipped < n && read() >= 0) {
      skipped++;
    }
    return skipped;
  }

  public boolean markSupported() {
    return false;
  }

  /** @return the octets read so far */
  public byte[] getTracedData() {
    return trace.toByteArray();
  }
}
