package iaik.security.jsse;

import iaik.security.jsse.net.IAIKSSLServerSocketFactoryJSSE;
import iaik.security.jsse.net.IAIKSSLSocketFactoryJSSE;
import iaik.security.jsse.net.JSSESessionManager;
import iaik.security.jsse.utils.Debug;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * This is the JSSE SSL context that creates the IAIK JSSE ssl sockets
 */
public abstract class IAIKSSLContextJSSE extends SSLContextSpi implements IAIKSSLContextProtocols {

  /** the SecureRandom */
  private SecureRandom random = null;

  /** the KeyManager */
  private KeyManager[] keyManagers = null;

  /** the TrustManager */
  private TrustManager[] trustManagers = null;

  /** the client session manager */
  private JSSESessionManager clientSessionManager;

  /** the server session manager */
  private JSSESessionManager serverSessionManager;

  /**
   * Debug output.
   */
  private Debug debug = Debug.getInstance();
  
  /**
   * Both managers live as long as the context, so every factory made here shares the same session
   * caches.
   */
  public IAIKSSLContextJSSE() {
	  clientSessionManager = new JSSESessionManager();
	  serverSessionManager = new JSSESessionManager();
  }
  

  protected SSLSessionContext engineGetServerSessionContext() {
    return serverSessionManager;
  }

  protected SSLSessionContext engineGetClientSessionContext() {
    return clientSessionManager;
  }

  /**
   * Initializes this context.
   * 
   * @param keyManagers
   *          the sources of authentication keys
   * @param trustManagers
   *          the sources of peer authentication trust decisions
   * @param random
   *          the source of randomness for this generator
   */
  public void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers,
      SecureRandom random) {
    // Only stores the arrays and random, without copying; null arrays or a null random are passed
    // on to the factories as they are.
    debug.println("IAIKSSLContext.engineInit()");
    this.keyManagers = keyManagers;
    this.trustManagers = trustManagers;
    this.random = random;
  }

  /**
   * Returns a SocketFactory for this context.
   * 
   * @return the SocketFactory.
   */
  public SSLSocketFactory engineGetSocketFactory() {
    debug.println("IAIKSSLContextJSSE.engineGetSocketFactory()");

    // A new factory is made on every call, but all of them share clientSessionManager.
    IAIKSSLSocketFactoryJSSE socketFactory = new IAIKSSLSocketFactoryJSSE(
        findX509TrustManager(), findX509KeyManager(), random);
    // The protocol type comes from the subclass, using the IAIKSSLContextProtocols constants.
    socketFactory.setVersion(getSSLVersion());
    socketFactory.setSessionManager(clientSessionManager);

    return socketFactory;
  }

  /**
   * Returns a ServerSocketFactory for this context.
   * 
   * @return the ServerSocketFactory.
   */
  public SSLServerSocketFactory engineGetServerSocketFactory() {
    debug.println("IAIKSSLContextJSSE.engineGetServerSocketFactory()");

    // Server factories share serverSessionManager, which is kept apart from the client cache.
    IAIKSSLServerSocketFactoryJSSE serverSocketFactory = new IAIKSSLServerSocketFactoryJSSE(
        findX509TrustManager(), findX509KeyManager(), random);
    serverSocketFactory.setVersion(getSSLVersion());
    serverSocketFactory.setSessionManager(serverSessionManager);

    return serverSocketFactory;
  }

  /**
   * Returns the first X509TrustManager within the list trustManagers or null if
   * no X509TrustManager exist.
   */
  private X509TrustManager findX509TrustManager() {
    if (trustManagers == null) {
      return null;
    }

    // Only the first X509TrustManager is used, and any later ones are ignored.
    for (int i = 0; i < trustManagers.length; i++) {
      if (trustManagers[i] instanceof X509TrustManager) {
        return (X509TrustManager) trustManagers[i];
      }
    }

    return null;
  }

  /**
   * Returns the first X509KeyManager within the list keyManagers or null if no
   * X509KeyManager exists.
   */
  private X509KeyManager findX509KeyManager() {
    if (keyManagers == null) {
      return null;
    }

    // Only the first X509KeyManager is used; with none, the factory gets null.
    for (int i = 0; i < keyManagers.length; i++) {
      if (keyManagers[i] instanceof X509KeyManager) {
        return (X509KeyManager) keyManagers[i];
      }
    }

    return null;
  }

  /**
   * @return The supported ssl version.
   */
  public abstract int getSSLVersion();


/**
 * Callers of SSLContext.createSSLEngine get null and not an exception.
 */
protected SSLEngine engineCreateSSLEngine() {
	// SSLEngine is not supported
	return null;
}


/**
 * Returns null for every host and port, just like the no-argument form.
 */
protected SSLEngine engineCreateSSLEngine(String host, int port) {
	// SSLEngine is not supported
	return null;
}

}
