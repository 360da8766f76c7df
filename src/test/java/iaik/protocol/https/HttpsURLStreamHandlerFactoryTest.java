package iaik.protocol.https;

import static org.junit.Assert.assertEquals;

import com.solrator.toolkit.x509.TestPki;
import com.solrator.toolkit.x509.directory.EntrustHostnameVerifier;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.Test;

public class HttpsURLStreamHandlerFactoryTest {

  /** The factory's https handler opens an HTTPS connection that reads from a loopback server. */
  @Test
  public void httpsHandlerReadsFromServer() throws Exception {
    TestPki ca = TestPki.root("CN=HTTPS CA,O=Example,C=US");
    // The CN is the loopback address the client connects to, so the hostname verifier can match
    // it.
    TestPki host = ca.issue("CN=127.0.0.1,O=Example,C=US", new TestPki.Options());
    SSLContext serverTls = SSLContext.getInstance("TLS", "SunJSSE");
    // The server sends its own certificate and the CA's; the client's trust manager knows only the
    // CA.
    serverTls.init(new KeyManager[] { new JSSEX509KeyManager(new X509Certificate[] { host.cert, ca.cert }, host.key) }, null, null);
    // Port 0 lets the system choose a free port, which is read back through getAddress.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
    server.createContext("/hello", exchange -> {
      byte[] body = "hi there".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      SSLContext clientTls = SSLContext.getInstance("TLS", "SunJSSE");
      clientTls.init(null, new TrustManager[] { new JSSEX509TrustManager(new X509Certificate[] { ca.cert }, null) }, null);
      URL url = new URL(null, "https://127.0.0.1:" + server.getAddress().getPort() + "/hello",
          new HttpsURLStreamHandlerFactory().createURLStreamHandler("HTTPS"));
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      // Both settings must be in place before getInputStream connects.
      connection.setSSLSocketFactory(clientTls.getSocketFactory());
      connection.setHostnameVerifier(new EntrustHostnameVerifier());
      try (InputStream in = connection.getInputStream()) {
        assertEquals("hi there", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    } finally {
      // Stops without a grace period, also when the request failed.
      server.stop(0);
    }
  }
}
