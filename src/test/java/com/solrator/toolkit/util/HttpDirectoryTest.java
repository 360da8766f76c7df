package com.solrator.toolkit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.x509.TestDirectory;
import com.solrator.toolkit.x509.TestPki;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.naming.CommunicationException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * The directory over HTTP: HttpsLdapServer and HttpDirectoryServletEngine (in Jetty) answer
 * ?attribute= queries from the in-memory directory, and HttpsDirectoryClient reads them.
 */
public class HttpDirectoryTest {

  private static final String DN = "cn=Alice,o=Example,c=US";
  private static final String ATTRIBUTE = "userCertificate;binary";

  @Test
  public void httpsLdapServerAnswersAttributeQueriesFromTheDirectory() throws Exception {
    TestDirectory ldap = new TestDirectory();
    try {
      byte[] cert = addAlice(ldap);
      int port;
      try (ServerSocket s = new ServerSocket(0)) {
        port = s.getLocalPort();
      }
      File props = File.createTempFile("httpsldap", ".properties");
      props.deleteOnExit();
      try (FileWriter w = new FileWriter(props)) {
        w.write("port=" + port + "\nclienthandlers=2\n");
      }
      HttpsLdapServer server = new HttpsLdapServer(props.getPath(), null);
      server.setDirectory(new JNDIDirectory("127.0.0.1", ldap.port()));
      server.connect();
      Thread t = new Thread(server::start);
      t.setDaemon(true);
      t.start();

      HttpsDirectoryClient client = new HttpsDirectoryClient("http://127.0.0.1:" + port + "/");
      byte[][] values = null;
      for (int i = 0; values == null && i < 50; i++) {
        try {
          values = client.getAttr(DN, ATTRIBUTE);
        } catch (CommunicationException notListeningYet) {
          Thread.sleep(100);
        }
      }
      assertArrayEquals(cert, values[0]);
      assertNull("a missing entry is not found", client.getAttr("cn=Bob,o=Example,c=US", ATTRIBUTE));
      server.stop();
    } finally {
      ldap.stop();
    }
  }

  @Test
  public void servletEngineInJettyAnswersTheClient() throws Exception {
    TestDirectory ldap = new TestDirectory();
    Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    try {
      byte[] cert = addAlice(ldap);
      ServletContextHandler context = new ServletContextHandler();
      context.addServlet(new ServletHolder(new DirectoryServlet(new JNDIDirectory("127.0.0.1", ldap.port()))), "/directory");
      jetty.setHandler(context);
      jetty.start();
      int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();

      HttpsDirectoryClient client = new HttpsDirectoryClient("http://127.0.0.1:" + port + "/directory");
      assertTrue(client.isAvailable());
      assertArrayEquals(cert, client.getAttr(DN, ATTRIBUTE)[0]);
      assertNull("a missing entry is not found", client.getAttr("cn=Bob,o=Example,c=US", ATTRIBUTE));
    } finally {
      jetty.stop();
      ldap.stop();
    }
  }

  /** A directory client's own socket factory and verifier leave the JVM-wide HTTPS defaults as they were. */
  @Test
  public void theJsseClientKeepsItsTlsSettingsOffTheJvmDefaults() throws Exception {
    SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
    HostnameVerifier hostnames = HttpsURLConnection.getDefaultHostnameVerifier();
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, null, null);
    try {
      new HttpsDirectoryClientJSSE("https://127.0.0.1:1/", tls.getSocketFactory(), (host, session) -> false, null);
      assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
      assertSame(hostnames, HttpsURLConnection.getDefaultHostnameVerifier());
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(factory);
      HttpsURLConnection.setDefaultHostnameVerifier(hostnames);
    }
  }

  /** A file whose name has a '+' is served at the path the directory listing links to. */
  @Test
  public void aFileWithAPlusInItsNameIsServed() throws Exception {
    File root = Files.createTempDirectory("files").toFile();
    Files.write(new File(root, "a+b.txt").toPath(), "plus".getBytes("UTF-8"));
    File rootBefore = HttpServer.rootFolder;
    int handlersBefore = HttpServer.initialHandlers;
    HttpServer.rootFolder = root;
    HttpServer.initialHandlers = 0; // the handler ends after one request instead of joining the pool
    try (ServerSocket server = new ServerSocket(0);
         Socket browser = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
      browser.getOutputStream().write("GET /a+b.txt HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
      HttpConnection2 handler = new HttpConnection2("files");
      handler.setSocket(server.accept());
      handler.run();
      String response = new String(browser.getInputStream().readAllBytes(), "UTF-8");
      assertTrue(response, response.startsWith("HTTP/1.0 200") && response.endsWith("plus"));
    } finally {
      HttpServer.rootFolder = rootBefore;
      HttpServer.initialHandlers = handlersBefore;
    }
  }

  private static byte[] addAlice(TestDirectory ldap) throws Exception {
    TestPki ca = TestPki.root("CN=HTTP CA,O=Example,C=US");
    byte[] cert = ca.issue("CN=Alice,O=Example,C=US", new TestPki.Options()).cert.getEncoded();
    ldap.add(DN, ATTRIBUTE, cert);
    return cert;
  }

  /** A servlet that hands its GET requests to the engine, as a deployment would. */
  @SuppressWarnings("serial")
  private static final class DirectoryServlet extends HttpServlet {
    private final JNDIDirectory directory;
    private HttpDirectoryServletEngine engine;

    DirectoryServlet(JNDIDirectory directory) {
      this.directory = directory;
    }

    @Override
    public void init() throws ServletException {
      engine = new HttpDirectoryServletEngine(this, directory);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      engine.doGet(request, response);
    }
  }
}
