package iaik.smime;

import java.io.OutputStream;

import javax.mail.internet.MimeBodyPart;

/**
 * Runs a MimeBodyPart's writeTo operation in a separate thread.
 */
class MimeBodyPartWriter extends Thread {
  /**
   * The MimeBodyPart to be written.
   */
  MimeBodyPart bodyPart;

  /**
   * The stream to write to.
   */
  OutputStream outputStream;

  /**
   * An eventually occured exception.
   */
  Exception exception;

  /**
   * Constructor.
   *
   * @param bodyPart The body part to be written.
   * @param outStream The OutputStream to write to
   */
  public MimeBodyPartWriter(MimeBodyPart bodyPart, OutputStream outStream) {

    // The stored exception is only meaningful after the thread has finished, so callers must join
    // before reading it.
    super("Writer");

    this.bodyPart = bodyPart;
    this.outputStream = outStream;
  }

  /**
   * Run the thread.
   */
  @Override
  public void run() {

    // open the stream and write
    try {
      // write message
      bodyPart.writeTo(outputStream);

      // close stream
      outputStream.close();
    }
    catch(Exception e) {
      // If writeTo fails the stream is not closed, so a reader on the other end is not signalled
      // end of stream by this thread.
      exception = e;
    }
  }

  /**
   * Return a possibly occured exception.
   */
  public Exception getException() {
    return exception;
  }
}
