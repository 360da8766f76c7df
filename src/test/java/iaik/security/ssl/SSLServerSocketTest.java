package iaik.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.x509.TestPki;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;

import iaik.security.jsse.net.JSSESessionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SSL server socket over JSSE: a server context's credentials, versions and client
 * certificate request reach the JDK's handshake, data flows through SSLOutputStream.
 */
public class SSLServerSocketTest {

  /**
   * Created once for all tests. The client certificate is issued by the same CA as the server's.
   */
  private static TestPki ca;
  private static TestPki server;
  private static TestPki client;
  private static ExecutorService pool;

  @BeforeClass
  public static void pki() throws Exception {
    ca = TestPki.root("CN=TLS CA,O=Example,C=US");
    server = ca.issue("CN=127.0.0.1,O=Example,C=US", new TestPki.Options());
    client = ca.issue("CN=Client,O=Example,C=US", new TestPki.Options());
    // Cached threads let each accept wait on its own thread while the test thread acts as client.
    pool = Executors.newCachedThreadPool();
  }

  @AfterClass
  public static void stop() {
    pool.shutdownNow();
  }

  private static SSLServerContext serverContext() {
    SSLServerContext context = new SSLServerContext();
    context.addServerCredentials(new X509Certificate[] { server.cert, ca.cert }, server.key);
    // These are TLS protocol codes: 771 is 0x0303 (TLS 1.2) and 772 is 0x0304 (TLS 1.3). The first
    // test expects TLS 1.3 to be negotiated.
    context.setAllowedProtocolVersions(771, 772);
    return context;
  }

  /** A JDK client trusting the test CA, with the given client credentials or none. */
  private static SSLSocketFactory jdkClient(TestPki credentials) throws Exception {
    // An empty in-memory PKCS12 store holding only the CA, so the server chain is trusted through
    // it alone.
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("ca", ca.cert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    tmf.init(trust);
    // With null the client has no certificate to offer.
    KeyManager[] keys = credentials == null ? null
        : new KeyManager[] { new JSSEX509KeyManager(new X509Certificate[] { credentials.cert, ca.cert }, credentials.key) };
    javax.net.ssl.SSLContext jdk = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
    jdk.init(keys, tmf.getTrustManagers(), null);
    return jdk.getSocketFactory();
  }

  /** Accepts one connection, answers one line with the peer's name, then closes. */
  private static Future<String> serveOnce(SSLServerSocket listener) {
    return pool.submit(() -> {
      try (SSLSocket s = (SSLSocket) listener.accept()) {
        // Reading the first line completes the handshake, so the session below has its peer, if
        // any.
        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
        String peer;
        try {
          peer = s.getSession().getPeerPrincipal().getName();
        } catch (SSLPeerUnverifiedException e) {
          // A client that sent no certificate has no peer principal and is named "nobody".
          peer = "nobody";
        }
        // The PrintWriter flushes automatically, so the answer leaves before the socket closes.
        new PrintWriter(s.getOutputStream(), true).println(line + " from " + peer);
        return peer;
      }
    });
  }

  private static String talk(SSLSocketFactory factory, int port) throws Exception {
    try (Socket s = factory.createSocket("127.0.0.1", port)) {
      // Bounds each read, so a server that never answers fails the test instead of hanging it.
      s.setSoTimeout(20000);
      new PrintWriter(s.getOutputStream(), true).println("hello");
      return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
    }
  }

  @Test
  public void serverContextCredentialsServeJdkClientAndSessionIsKept() throws Exception {
    SSLServerContext context = serverContext();
    context.setChainVerifier(null);
    JSSESessionManager sessions = new JSSESessionManager();
    context.setSessionManager(sessions);
    try (SSLServerSocket listener = new SSLServerSocket(0, 1, InetAddress.getByName("127.0.0.1"), context)) {
      // The Future is not kept; the reply checked below covers the server's side.
      serveOnce(listener);
      try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) jdkClient(null).createSocket("127.0.0.1", listener.getLocalPort())) {
        s.setSoTimeout(20000);
        s.startHandshake();
        assertEquals("CN=127.0.0.1,O=Example,C=US", s.getSession().getPeerPrincipal().getName());
        new PrintWriter(s.getOutputStream(), true).println("hello");
        assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine()
            .startsWith("hello from"));
      }
    }
    // the handshake listeners run on a thread of their own
    for (int i = 0; i < 100 && !sessions.getIds().hasMoreElements(); i++) {
      Thread.sleep(50);
    }
    // The polling gives up after 100 × 50 ms = 5 s. If nothing was recorded, nextElement throws
    // NoSuchElementException.
    byte[] id = (byte[]) sessions.getIds().nextElement();
    assertEquals("TLSv1.3", sessions.getSession(id).getProtocol());
    // With a 1 s timeout, the 1100 ms sleep leaves the session expired, so getIds must no longer
    // list it.
    sessions.setSessionTimeout(1);
    Thread.sleep(1100);
    assertFalse("a session older than the timeout is listed", sessions.getIds().hasMoreElements());
  }

  @Test
  public void writesAfterCloseAreDropped() throws Exception {
    SSLServerContext context = serverContext();
    try (SSLServerSocket listener = new SSLServerSocket(0, 1, InetAddress.getByName("127.0.0.1"), context)) {
      Future<OutputStream> accepted = pool.submit(() -> {
        SSLSocket s = (SSLSocket) listener.accept();
        s.startHandshake();
        OutputStream out = s.getOutputStream();
        // Closes before writing. The write and flush must not throw, or accepted.get() below would
        // fail with ExecutionException.
        s.close();
        out.write(new byte[] { 1, 2, 3 });
        out.flush();
        return out;
      });
      try (Socket s = jdkClient(null).createSocket("127.0.0.1", listener.getLocalPort())) {
        s.setSoTimeout(20000);
        // -1 shows that the close reached the client and nothing of the later write did.
        assertEquals("the server's close ends the stream", -1, s.getInputStream().read());
      }
      assertTrue(accepted.get() instanceof SSLOutputStream);
    }
  }

  @Test
  public void clientCertificateIsNeededUnlessVerifierAcceptsNone() throws Exception {
    SSLServerContext context = serverContext();
    context.setRequestClientCertificate(true);
    context.getChainVerifier().addTrustedCertificate(ca.cert);
    // A backlog of 5, because three clients connect to this listener one after another.
    try (SSLServerSocket listener = new SSLServerSocket(0, 5, InetAddress.getByName("127.0.0.1"), context)) {
      Future<String> peer = serveOnce(listener);
      assertEquals("hello from CN=Client,O=Example,C=US", talk(jdkClient(client), listener.getLocalPort()));
      assertEquals("CN=Client,O=Example,C=US", peer.get());

      // Without a client certificate the handshake fails on both sides.
      Future<String> refused = serveOnce(listener);
      try {
        talk(jdkClient(null), listener.getLocalPort());
        fail("a client without a certificate was accepted");
      } catch (SSLException | java.net.SocketException expected) {
      }
      try {
        refused.get();
        fail("the server accepted a client without a certificate");
      } catch (java.util.concurrent.ExecutionException expected) {
      }

      // Adding null as trusted makes the verifier accept a client without a certificate, so the
      // next client gets through as "nobody".
      listener.getContext().getChainVerifier().addTrustedCertificate(null);
      serveOnce(listener);
      assertEquals("hello from nobody", talk(jdkClient(null), listener.getLocalPort()));
    }
  }
}
