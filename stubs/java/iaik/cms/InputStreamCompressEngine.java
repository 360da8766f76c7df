// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import java.io.InputStream;

/**
 * A compression engine working on a stream: reading the stream it hands out compresses (or
 * decompresses) the data of the stream it was built on.
 */
public interface InputStreamCompressEngine {

  /** @return the stream giving the compressed (or decompressed) data */
  public InputStream getInputStream();
}
