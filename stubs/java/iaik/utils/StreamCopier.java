// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies all data of an input stream to an output stream.
 */
public class StreamCopier {

  private final InputStream in;
  private final OutputStream out;

  public StreamCopier(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  /** Copies until the input ends; closes neither stream. */
  public void copyStream() throws IOException {
    in.transferTo(out);
    out.flush();
  }
}
