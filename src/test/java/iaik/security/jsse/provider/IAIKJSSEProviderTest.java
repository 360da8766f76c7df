package iaik.security.jsse.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.x509.TestPki;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import iaik.security.jsse.net.IAIKSSLSocketWrapper;
import iaik.security.jsse.net.JSSESessionManager;

import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.Test;

public class IAIKJSSEProviderTest {

  /**
   * The provider's "TLS" context stands for SSL 3.0 and TLS 1.0: its server sockets hand exactly
   * these versions to JSSE, which this JDK no longer allows, so a current client is refused.
   */
  @Test
  public void tlsContextHandsSsl3AndTls1ToJsse() throws Exception {
    TestProviders.markIntegrityChecked();
    TestPki ca = TestPki.root("CN=JSSE CA,O=Example,C=US");
    TestPki server = ca.issue("CN=127.0.0.1,O=Example,C=US", new TestPki.Options());
    SSLContext context = SSLContext.getInstance("TLS", new IAIKJSSEProvider());
    context.init(new KeyManager[] { new JSSEX509KeyManager(new X509Certificate[] { server.cert, ca.cert }, server.key) },
        new TrustManager[] { new JSSEX509TrustManager(new X509Certificate[] { ca.cert }, null) }, null);
    // The session context handed out is the provider's JSSESessionManager.
    assertTrue(context.getServerSessionContext() instanceof JSSESessionManager);

    ExecutorService pool = Executors.newSingleThreadExecutor();
    try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory()
        .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      // Compared as sets here; the accepted socket's list below is also checked in order.
      assertEquals(new HashSet<>(Arrays.asList("SSLv3", "TLSv1")), new HashSet<>(Arrays.asList(listener.getEnabledProtocols())));
      // The accept and handshake run on the pool thread so the client below can connect. The
      // server's SSLException is expected because no version is shared.
      Future<SSLSocket> accepted = pool.submit(() -> {
        SSLSocket s = (SSLSocket) listener.accept();
        try {
          s.startHandshake();
        } catch (SSLException expected) {
        }
        return s;
      });
      SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
      // A default JDK client. Its enabled versions leave out SSLv3 and TLSv1, so its handshake
      // must fail.
      jdk.init(null, null, null);
      try (Socket s = jdk.getSocketFactory().createSocket("127.0.0.1", listener.getLocalPort())) {
        ((SSLSocket) s).startHandshake();
        fail("a TLS 1.0 server completed a handshake that the JDK does not allow");
      } catch (SSLException expected) {
      }
      // Waits until the server side has finished its failed handshake before looking at the
      // socket.
      SSLSocket s = accepted.get();
      assertTrue(s instanceof IAIKSSLSocketWrapper);
      assertEquals(Arrays.asList("SSLv3", "TLSv1"), Arrays.asList(s.getEnabledProtocols()));
      s.close();
    } finally {
      // By now try-with-resources has closed the listener, which ends an accept still waiting.
      pool.shutdownNow();
    }
  }
}
