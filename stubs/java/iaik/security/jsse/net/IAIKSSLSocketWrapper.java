// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; this provider layer passes its settings on.
package iaik.security.jsse.net;

import iaik.security.ssl.SSLContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The SSL socket of this provider: a connection joined with a context (see
 * {@link SSLContext#wrap}); every call goes to the JSSE socket that runs the protocol.
 */
public class IAIKSSLSocketWrapper extends SSLSocket {

  private final Socket socket;

  /** The name of the server, or null for its address. */
  private final String host;

  private final boolean autoClose;

  private SSLSocket ssl;

  /** A socket over the connection, which closing the socket closes. */
  public IAIKSSLSocketWrapper(Socket socket, SSLContext context) {
    this(socket, null, true);
  }

  IAIKSSLSocketWrapper(Socket socket, String host, boolean autoClose) {
    this.socket = socket;
    this.host = host;
    this.autoClose = autoClose;
  }

  /**
   * Joins the connection with the context.
   *
   * @param useClientMode whether this side starts the handshake
   */
  public void init(Socket socket, SSLContext context, boolean useClientMode) throws IOException {
    ssl = context.wrap(socket, host, useClientMode, autoClose);
  }

  public String[] getSupportedCipherSuites() {
    return ssl.getSupportedCipherSuites();
  }

  public String[] getEnabledCipherSuites() {
    return ssl.getEnabledCipherSuites();
  }

  public void setEnabledCipherSuites(String[] suites) {
    ssl.setEnabledCipherSuites(suites);
  }

  public String[] getSupportedProtocols() {
    return ssl.getSupportedProtocols();
  }

  public String[] getEnabledProtocols() {
    return ssl.getEnabledProtocols();
  }

  public void setEnabledProtocols(String[] protocols) {
    ssl.setEnabledProtocols(protocols);
  }

  public SSLSession getSession() {
    return ssl.getSession();
  }

  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    ssl.addHandshakeCompletedListener(listener);
  }

  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    ssl.removeHandshakeCompletedListener(listener);
  }

  public void startHandshake() throws IOException {
    ssl.startHandshake();
  }

  public void setUseClientMode(boolean mode) {
    ssl.setUseClientMode(mode);
  }

  public boolean getUseClientMode() {
    return ssl.getUseClientMode();
  }

  public void setNeedClientAuth(boolean need) {
    ssl.setNeedClientAuth(need);
  }

  public boolean getNeedClientAuth() {
    return ssl.getNeedClientAuth();
  }

  public void setWantClientAuth(boolean want) {
    ssl.setWantClientAuth(want);
  }

  public boolean getWantClientAuth() {
    return ssl.getWantClientAuth();
  }

  public void setEnableSessionCreation(boolean flag) {
    ssl.setEnableSessionCreation(flag);
  }

  public boolean getEnableSessionCreation() {
    return ssl.getEnableSessionCreation();
  }

  public InputStream getInputStream() throws IOException {
    return ssl.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return ssl.getOutputStream();
  }

  public void close() throws IOException {
    ssl.close();
  }

  public boolean isClosed() {
    return ssl.isClosed();
  }

  public boolean isConnected() {
    return socket.isConnected();
  }

  public InetAddress getInetAddress() {
    return socket.getInetAddress();
  }

  public int getPort() {
    return socket.getPort();
  }

  public InetAddress getLocalAddress() {
    return socket.getLocalAddress();
  }

  public int getLocalPort() {
    return socket.getLocalPort();
  }

  public SocketAddress getRemoteSocketAddress() {
    return socket.getRemoteSocketAddress();
  }

  public void setSoTimeout(int timeout) throws SocketException {
    ssl.setSoTimeout(timeout);
  }

  public int getSoTimeout() throws SocketException {
    return ssl.getSoTimeout();
  }

  public String toString() {
    return "IAIKSSLSocketWrapper[" + ssl + "]";
  }
}
