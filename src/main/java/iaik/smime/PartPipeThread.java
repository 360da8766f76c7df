package iaik.smime;

import java.io.OutputStream;

import javax.mail.Part;

/**
 * A piped thread that wraps a (Wrapper)BodyPart writeTo operation
 */
class PartPipeThread extends Thread {
  /**
   * the body part to be written
   */
  Part bodyPart;

  /**
   * the stream to write to
   */
  OutputStream outputStream;

  /**
   * an eventually occured exception, or null 
   */
  Exception exception;

  private static final boolean debug = false;
  
  /**
   * Constructor.
   */
  public PartPipeThread(Part part, OutputStream outStream) {
    super("MessagePipe");
    bodyPart = part;
    outputStream = outStream;
  }

  /**
   * Run the thread.
   */
  @Override
  public void run() {
    // open the stream and write
    try {
      // write body part
      bodyPart.writeTo(outputStream);
    }
    catch(Exception e) {
      // The exception is stored for the caller to fetch with getException after the thread ends,
      // since run cannot throw it.
      exception = e;
    }
    finally {
      // close stream
      try {
        // The stream is closed even on failure so a reader on the other end of a pipe sees end of
        // stream instead of blocking.
        outputStream.flush();
        outputStream.close();
      }
      // should never occur, cannot be handled anyway
      catch(Exception e) {}
    }
  }

  /**
   * @return an exception, if occurred
   */
  public Exception getException() {
    return exception;
  }

}
