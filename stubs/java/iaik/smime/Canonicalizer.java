// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings MIME entities into the canonical form (RFC 5751 3.1.1) that S/MIME signatures are
 * computed over: lines ended by CR LF.
 */
public interface Canonicalizer {

  /**
   * @param os the stream the entity is written to
   * @param contentType the content type of the entity
   * @param cte its content transfer encoding (may be null)
   * @return the stream to write the entity to, so that it reaches os canonicalized
   */
  OutputStream canonicalizeOutputStream(OutputStream os, String contentType, String cte);

  /**
   * @param lis the stream of a multipart body, positioned at the start of a body part
   * @param boundary the boundary of the multipart
   * @return the canonical form of the body part, read up to the next boundary delimiter
   */
  InputStream canonicalizeInputStream(LineInputStream lis, String boundary);
}
