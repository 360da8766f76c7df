// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The settings of SSL connections: the protocol versions allowed, the cipher suites enabled,
 * the credentials, the chain verifier that decides about the peer's certificates, the session
 * manager and the random generator. A socket made with a context runs the protocol in the JDK's
 * JSSE (provider SunJSSE) with these settings; versions and suites JSSE does not have (SSL 2.0,
 * IDEA, ...) are left out, and JSSE negotiates nothing the JDK's jdk.tls.disabledAlgorithms
 * disables (on current JDKs SSL 3.0, TLS 1.0 and 1.1 and the RSA key exchange suites).
 */
public class SSLContext implements Cloneable {

  /** The protocol versions known, as their codes in the protocol (SSL 2.0 is 2, SSL 3.0 768). */
  private static final int[] VERSIONS = { 2, 768, 769, 770, 771, 772 };

  /** The JSSE names of the versions; JSSE has no SSL 2.0. */
  private static final String[] VERSION_NAMES = { null, "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };

  SecureRandom random;

  private int[] allowedVersions = { 768, 769 };

  private CipherSuiteList enabledCipherSuites = new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED);

  private ChainVerifier chainVerifier = new ChainVerifier();

  private SessionManager sessionManager;

  /** The credentials of this side of the connection. */
  Vector<KeyAndCert> credentials = new Vector<KeyAndCert>();

  public SSLContext() {
  }

  public SSLContext(SecureRandom random) {
    this.random = random;
  }

  /** A context with the settings of the given one. */
  protected SSLContext(SSLContext context) {
    random = context.random;
    allowedVersions = context.allowedVersions.clone();
    enabledCipherSuites = copy(context.enabledCipherSuites);
    chainVerifier = context.chainVerifier;
    sessionManager = context.sessionManager;
    credentials = new Vector<KeyAndCert>(context.credentials);
  }

  private static CipherSuiteList copy(CipherSuiteList list) {
    CipherSuiteList result = new CipherSuiteList();
    for (int i = 0; i < list.size(); i++) {
      result.add(list.elementAt(i));
    }
    return result;
  }

  public void setRandomGenerator(SecureRandom random) {
    this.random = random;
  }

  /** The codes of the protocol versions allowed, lowest first. */
  public int[] getAllowedProtocolVersions() {
    return allowedVersions.clone();
  }

  public void setAllowedProtocolVersions(int[] versions) {
    int[] sorted = versions.clone();
    Arrays.sort(sorted);
    allowedVersions = sorted;
  }

  /** Allows the known versions from minimum to maximum (e.g. 768, 769: SSL 3.0 and TLS 1.0). */
  public void setAllowedProtocolVersions(int minimum, int maximum) {
    List<Integer> versions = new ArrayList<Integer>();
    for (int i = 0; i < VERSIONS.length; i++) {
      if (VERSIONS[i] >= minimum && VERSIONS[i] <= maximum) {
        versions.add(Integer.valueOf(VERSIONS[i]));
      }
    }
    int[] result = new int[versions.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = versions.get(i).intValue();
    }
    allowedVersions = result;
  }

  public CipherSuiteList getEnabledCipherSuiteList() {
    return enabledCipherSuites;
  }

  public void setEnabledCipherSuiteList(CipherSuiteList list) {
    enabledCipherSuites = list;
  }

  public void setEnabledCipherSuites(CipherSuite[] suites) {
    CipherSuiteList list = new CipherSuiteList();
    for (int i = 0; i < suites.length; i++) {
      list.add(suites[i]);
    }
    enabledCipherSuites = list;
  }

  /** Drops the enabled suites that JSSE does not implement or allow. */
  public void updateCipherSuites() {
    enabledCipherSuites = copyOf(CipherSuiteList.implemented(enabledCipherSuites.toArray()));
  }

  private static CipherSuiteList copyOf(CipherSuite[] suites) {
    CipherSuiteList list = new CipherSuiteList();
    for (int i = 0; i < suites.length; i++) {
      list.add(suites[i]);
    }
    return list;
  }

  /** Sets the chain verifier; null accepts every peer certificate. */
  public void setChainVerifier(ChainVerifier chainVerifier) {
    this.chainVerifier = chainVerifier;
  }

  public ChainVerifier getChainVerifier() {
    return chainVerifier;
  }

  /** Sets the manager that receives the sessions; null keeps none. */
  public void setSessionManager(SessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }

  public Object clone() {
    try {
      SSLContext context = (SSLContext) super.clone();
      context.allowedVersions = allowedVersions.clone();
      context.enabledCipherSuites = copy(enabledCipherSuites);
      context.credentials = new Vector<KeyAndCert>(credentials);
      return context;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /**
   * Picks the credentials for one of the key types ("RSA", "EC", ...) JSSE asks for, or null.
   */
  KeyAndCert chooseCredentials(String[] keyTypes, Principal[] issuers) {
    return firstOfType(credentials.toArray(new KeyAndCert[credentials.size()]), keyTypes);
  }

  /** The first of the credentials whose key has one of the key types, or null. */
  static KeyAndCert firstOfType(KeyAndCert[] offered, String[] keyTypes) {
    for (int t = 0; t < keyTypes.length; t++) {
      for (int i = 0; i < offered.length; i++) {
        X509Certificate[] chain = offered[i].getCertificateChain();
        if (chain != null && chain.length > 0 && offered[i].getPrivateKey() != null
            && keyAlgorithm(chain[0]).equalsIgnoreCase(keyTypes[t])) {
          return offered[i];
        }
      }
    }
    return null;
  }

  private static String keyAlgorithm(X509Certificate certificate) {
    String algorithm = certificate.getPublicKey().getAlgorithm();
    return "ECDSA".equalsIgnoreCase(algorithm) ? "EC" : algorithm;
  }

  /** The key manager JSSE gets: one over {@link #chooseCredentials}. */
  KeyManager getJSSEKeyManager() {
    return new CredentialKeyManager(this);
  }

  /** Sets what a server socket asks of clients. */
  void configureServer(javax.net.ssl.SSLSocket socket) {
  }

  /**
   * Runs SSL over a connected socket: the JSSE socket layered on it with this context's
   * settings.
   *
   * @param host the name of the server, or null for its address
   * @param useClientMode whether this side starts the handshake
   * @param autoClose whether closing the JSSE socket closes the connection
   */
  public javax.net.ssl.SSLSocket wrap(Socket socket, String host, boolean useClientMode, boolean autoClose)
    throws IOException {
    javax.net.ssl.SSLContext jsse;
    try {
      jsse = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
      jsse.init(new KeyManager[] { getJSSEKeyManager() },
                new TrustManager[] { new VerifierTrustManager(chainVerifier) }, random);
    } catch (GeneralSecurityException e) {
      throw new IOException("JSSE cannot be set up: " + e.getMessage(), e);
    }
    javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) jsse.getSocketFactory().createSocket(
      socket, host != null ? host : socket.getInetAddress().getHostAddress(), socket.getPort(), autoClose);
    ssl.setUseClientMode(useClientMode);

    List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
    List<String> protocols = new ArrayList<String>();
    for (int i = 0; i < allowedVersions.length; i++) {
      int index = Arrays.binarySearch(VERSIONS, allowedVersions[i]);
      if (index >= 0 && VERSION_NAMES[index] != null && supported.contains(VERSION_NAMES[index])) {
        protocols.add(VERSION_NAMES[index]);
      }
    }
    ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));

    CipherSuite[] suites = CipherSuiteList.implemented(enabledCipherSuites.toArray());
    String[] names = new String[suites.length];
    for (int i = 0; i < suites.length; i++) {
      names[i] = suites[i].getName();
    }
    ssl.setEnabledCipherSuites(names);

    if (!useClientMode) {
      configureServer(ssl);
    }
    final SessionManager manager = sessionManager;
    if (manager != null) {
      ssl.addHandshakeCompletedListener(event -> manager.cacheSession(new Session(event.getSession())));
    }
    return ssl;
  }

  /**
   * The key manager JSSE asks for this side's credentials.
   */
  static final class CredentialKeyManager extends X509ExtendedKeyManager {

    private final SSLContext context;

    private final Map<String, KeyAndCert> chosen = new HashMap<String, KeyAndCert>();

    CredentialKeyManager(SSLContext context) {
      this.context = context;
    }

    private synchronized String alias(KeyAndCert credentials) {
      if (credentials == null) {
        return null;
      }
      String alias = "credentials" + chosen.size();
      chosen.put(alias, credentials);
      return alias;
    }

    private String[] aliases(String keyType, Principal[] issuers) {
      String alias = alias(context.chooseCredentials(new String[] { keyType }, issuers));
      return alias == null ? null : new String[] { alias };
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return aliases(keyType, issuers);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return aliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      return alias(context.chooseCredentials(keyTypes, issuers));
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return alias(context.chooseCredentials(new String[] { keyType }, issuers));
    }

    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
      return alias(context.chooseCredentials(keyTypes, issuers));
    }

    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
      return alias(context.chooseCredentials(new String[] { keyType }, issuers));
    }

    public synchronized X509Certificate[] getCertificateChain(String alias) {
      KeyAndCert credentials = chosen.get(alias);
      return credentials == null ? null : credentials.getCertificateChain();
    }

    public synchronized PrivateKey getPrivateKey(String alias) {
      KeyAndCert credentials = chosen.get(alias);
      return credentials == null ? null : credentials.getPrivateKey();
    }
  }

  /**
   * The trust manager JSSE asks about the peer's chain: the context's chain verifier, or none
   * (every chain accepted).
   */
  static final class VerifierTrustManager implements X509TrustManager {

    private final ChainVerifier verifier;

    VerifierTrustManager(ChainVerifier verifier) {
      this.verifier = verifier;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (verifier != null) {
        verifier.verifyChain(chain, authType, true);
      }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (verifier != null) {
        verifier.verifyChain(chain, authType, false);
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return verifier == null ? new X509Certificate[0] : verifier.getTrustedCertificates();
    }
  }
}
