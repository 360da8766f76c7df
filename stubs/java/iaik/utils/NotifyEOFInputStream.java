// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Passes the underlying stream through and tells its listeners, once, when that stream ends.
 */
public class NotifyEOFInputStream extends FilterInputStream {

  private final Vector<EOFListener> listeners = new Vector<>();
  private boolean notified;

  public NotifyEOFInputStream(InputStream in) {
    super(in);
  }

  public void addEOFListener(EOFListener listener) {
    listeners.add(listener);
  }

  private void eof() throws IOException {
    if (!notified) {
      notified = true;
      for (EOFListener l : listeners) {
        l.notifyEOF();
      }
    }
  }

  public int read() throws IOException {
    int b = super.read();
    if (b < 0) {
      eof();
    }
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    int n = super.read(buf, off, len);
    if (n < 0) {
      eof();
    }
    return n;
  }
}
