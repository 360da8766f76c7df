package iaik.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class implements server sockets for SSL, also known as secure sockets,
 * or SSL sockets. Calling accept() returns the underlying SSLSocket 
 * object for further connection handling, i.e. reading from and writing
 * to the client socket.
 */
public class SSLServerSocket
  extends ServerSocket
{

  private SSLServerContext context;

  /**
   * Construct secure SSLServerSocket. If port is set to zero, a free
   * port will be automatically chosen. The maximum length to which the queue 
   * of pending connections (backlog) may grow is 50.
   *
   * @param port port to use or zero.
   * @param context the server context used for this connection.
   *
   * @exception IOException if creation failed.
   */
  public SSLServerSocket (int port, SSLServerContext context) 
    throws IOException
  {
    // 50 is the backlog used when none is given.
    this (port, 50, null, context);
  }
  
  /**
   * Construct secure SSLServerSocket. If port is set to zero, a free
   * port will be automatically chosen.
   *
   * @param port port to use or zero.
   * @param backlog the maximum length of the queue of pending connections.
   * @param context the server context used for this connection.
   *
   * @exception IOException if creation failed.
   */
  public SSLServerSocket (int port, int backlog, SSLServerContext context)
    throws IOException
  {
    this (port, backlog, null, context);
  }
 
  /**
   * Construct secure SSLServerSocket. If port is set to zero, a free
   * port will be automatically chosen.
   *
   * @param port port to use or zero.
   * @param backlog the maximum length of the queue of pending connections.
   * @param localhost the local address the server socket binds to.
   * @param context the server context used for this connection.
   *
   * @exception IOException if creation failed.
   */
  public SSLServerSocket (int port, int backlog, InetAddress localhost,
    SSLServerContext context) 
    throws IOException
  {
    // Binds the plain server socket first; a null localhost accepts connections on all local
    // addresses.
    super (port, backlog, localhost);

    // Passing null here yields a fresh default SSLServerContext, so context is never null
    // afterwards.
    setContext (context);
  }
  
// other methods **************************************************************

  /**
   * Get the SSLServerContext used for this SSLServerSocket.
   *
   * @return context used for this SSLServerSocket.
   */
  public SSLServerContext getContext ()
  {
    return context;
  }

  /**
   * Set SSLServerContext used for this SSLServerSocket.
   * If <code>null</code> is given, a new default context is used.
   *
   * @param context context to use for this SSLServerSocket.
   */
  public void setContext (SSLServerContext context)
  {
    // Replacing null keeps accept from failing when it clones the context.
    if (context == null) {
      context = new SSLServerContext ();
    }
    this.context = context;
  }
 

  /**
   * Wait for a connection. Blocks until a connection is made on this 
   * socket and returns it as an SSLSocket initialized with a copy of
   * this socket's server context.
   *
   * @return an SSLSocket object.
   *
   * @exception IOException if an I/O error occurs while waiting for a
   * connection.
   */
  @Override
  public Socket accept ()
   throws IOException
  {
    SSLSocket socket = new SSLSocket ();
    // implAccept connects the unconnected SSLSocket to the incoming client before any SSL setup
    // runs.
    implAccept (socket);

    // Each connection receives its own clone of the context, so changes made during one handshake
    // do not leak to other connections or to this server socket; false marks the socket as the
    // server side.
    socket.init (socket, (SSLServerContext)context.clone (), false);

    return socket;
  }

}
