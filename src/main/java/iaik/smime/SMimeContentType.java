package iaik.smime;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import javax.mail.Part;

/** The interface for an S/MIME type header.
 */

public interface SMimeContentType {

  /**
   * This is an interface constant, so every implementing class shares one trace log without
   * declaring it.
   */
  public static final TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance(
      "iaik.smime.SMimeContentType", "SMimeContentType");

  /**
   * The Headers in operation.
   */
  void setHeaders(Part headers);

  /**
   * Returns the S/MIME type in operation.
   */
  String getSMimeType();

  /**
   * Returns the Content-Type.
   */
  String getContentType();
}
