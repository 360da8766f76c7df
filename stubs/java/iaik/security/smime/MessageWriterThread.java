// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.smime;

import java.io.OutputStream;

import javax.mail.internet.MimeMessage;

/**
 * Writes a message to a stream (the writing end of a pipe) in its own thread and closes the
 * stream when the message is written.
 */
class MessageWriterThread extends Thread {

  private final MimeMessage message;
  private final OutputStream out;

  MessageWriterThread(MimeMessage message, OutputStream out) {
    super("MessageWriter");
    this.message = message;
    this.out = out;
  }

  public void run() {
    try {
      message.writeTo(out);
      out.close();
    } catch (Exception e) {
      // the stream stays open: once this thread has ended, the reader gets an IOException
      // ("Pipe broken") instead of a content cut short
    }
  }
}
