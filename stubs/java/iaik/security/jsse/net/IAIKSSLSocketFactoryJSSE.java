// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; this provider layer passes its settings on.
package iaik.security.jsse.net;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SessionManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creates client SSL sockets whose certificate comes from a JSSE X509KeyManager and whose
 * server certificates a JSSE X509TrustManager decides about.
 */
public class IAIKSSLSocketFactoryJSSE extends SSLSocketFactory {

  /** The supported cipher suites set for all factories of this class, or null. */
  private static String[] supportedCipherSuites = null;

  /** The context the sockets are made with. */
  private final SSLClientContext context;

  /**
   * @param trustManager the trust manager, or null to accept every server certificate
   * @param keyManager the key manager, or null to offer no client certificate
   * @param random a random number generator, or null
   */
  public IAIKSSLSocketFactoryJSSE(X509TrustManager trustManager, X509KeyManager keyManager,
      SecureRandom random) {
    this(keyManager != null ? new JSSEClientContextJSSE(keyManager) : new SSLClientContext(),
        trustManager != null ? new JSSEChainVerifierJSSE(trustManager) : null, random);
  }

  IAIKSSLSocketFactoryJSSE(SSLClientContext context, ChainVerifier chainVerifier, SecureRandom random) {
    this.context = context;
    if (random != null) {
      context.setRandomGenerator(random);
    }
    context.setEnabledCipherSuites(CipherSuite.CS_JSSE_RSA);
    context.setSessionManager(new JSSESessionManager());
    context.setChainVerifier(chainVerifier);
  }

  public static SocketFactory getDefault() {
    return new IAIKSSLSocketFactoryJSSE((X509TrustManager) null, null, null);
  }

  public void setSessionManager(SessionManager sm) {
    context.setSessionManager(sm);
  }

  /**
   * Sets the SSL/TLS versions that may be negotiated: 0 SSL 2.0 up to TLS 1.0, 1 only SSL 2.0,
   * 2 only SSL 3.0, 3 only TLS 1.0 and 4 SSL 3.0 and TLS 1.0. Other values are ignored.
   */
  public void setVersion(int versions) {
    switch (versions) {
    case 0:
      context.setAllowedProtocolVersions(2, 769);
      break;
    case 1:
      context.setAllowedProtocolVersions(2, 2);
      break;
    case 2:
      context.setAllowedProtocolVersions(768, 768);
      break;
    case 3:
      context.setAllowedProtocolVersions(769, 769);
      break;
    case 4:
      context.setAllowedProtocolVersions(768, 769);
      break;
    }
  }

  /** Sets the names getSupportedCipherSuites returns for all factories of this class. */
  public static void setSupportedCipherSuites(String[] ciphersuites) {
    if (ciphersuites != null) {
      supportedCipherSuites = ciphersuites;
    }
  }

  public static void setSupportedCipherSuites(CipherSuiteList list) {
    if (list != null) {
      supportedCipherSuites = names(list);
    }
  }

  static String[] names(CipherSuiteList list) {
    String[] names = new String[list.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = list.elementAt(i).getName();
    }
    return names;
  }

  public String[] getDefaultCipherSuites() {
    return names(context.getEnabledCipherSuiteList());
  }

  public String[] getSupportedCipherSuites() {
    return supportedCipherSuites != null ? supportedCipherSuites
        : names(new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED));
  }

  /** The SSL socket over the connection. */
  private Socket layer(Socket socket, String host, boolean autoClose) throws IOException {
    IAIKSSLSocketWrapper ssl = new IAIKSSLSocketWrapper(socket, host, autoClose);
    try {
      ssl.init(socket, context, true);
    } catch (IOException e) {
      if (autoClose) {
        socket.close();
      }
      throw e;
    }
    return ssl;
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    return layer(socket, host, autoClose);
  }

  public Socket createSocket(String host, int port) throws IOException {
    return layer(new Socket(host, port), host, true);
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return layer(new Socket(host, port, localHost, localPort), host, true);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return layer(new Socket(host, port), null, true);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    return layer(new Socket(address, port, localAddress, localPort), null, true);
  }
}
