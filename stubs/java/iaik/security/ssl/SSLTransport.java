// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The record layer of a connection: here the JSSE socket that encrypts and decrypts the
 * records.
 */
public class SSLTransport {

  private final javax.net.ssl.SSLSocket socket;

  SSLTransport(javax.net.ssl.SSLSocket socket) {
    this.socket = socket;
  }

  /** The stream whose bytes are sent encrypted. */
  OutputStream getTransportOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  /** The stream of the decrypted bytes received. */
  InputStream getTransportInputStream() throws IOException {
    return socket.getInputStream();
  }

  /** Whether no more data may be sent: the connection is closed or its output shut down. */
  boolean isOutputClosed() {
    return socket.isClosed() || socket.isOutputShutdown();
  }

  /** Sends the close notification and closes the connection. */
  public void close() throws IOException {
    socket.close();
  }

  /** The JSSE socket. */
  javax.net.ssl.SSLSocket getSocket() {
    return socket;
  }
}
