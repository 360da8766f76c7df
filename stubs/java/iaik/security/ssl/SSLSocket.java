// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSession;

/**
 * A socket that runs SSL over its connection once init has joined it with a context: reads and
 * writes go through the JSSE socket layered on the connection, writes through an
 * SSLOutputStream that sends nothing more after the connection is closed. The handshake runs
 * with the first read or write, or with startHandshake.
 */
public class SSLSocket extends Socket {

  private SSLTransport transport;

  private SSLOutputStream output;

  /** Set while the transport closes the connection under it. */
  private boolean closing;

  /** An unconnected socket, for SSLServerSocket.accept. */
  public SSLSocket() {
  }

  /**
   * Joins the connected socket with the context.
   *
   * @param socket the connection; this socket itself when it was accepted
   * @param useClientMode whether this side starts the handshake
   */
  public void init(Socket socket, SSLContext context, boolean useClientMode) throws IOException {
    // until the transport is set, the streams of this socket are those of the plain connection,
    // which the JSSE socket reads and writes
    SSLTransport t = new SSLTransport(context.wrap(socket, null, useClientMode, true));
    output = new SSLOutputStream(t);
    transport = t;
  }

  public InputStream getInputStream() throws IOException {
    return transport == null ? super.getInputStream() : transport.getTransportInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return transport == null ? super.getOutputStream() : output;
  }

  /** Runs the handshake now. */
  public void startHandshake() throws IOException {
    transport.getSocket().startHandshake();
  }

  /** The session of the connection (the handshake runs first if it has not). */
  public SSLSession getSession() {
    return transport.getSocket().getSession();
  }

  public synchronized void close() throws IOException {
    if (transport != null && !closing) {
      closing = true;
      transport.close();
    } else {
      super.close();
    }
  }
}
