package com.solrator.toolkit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreatorOrRecoverer;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.smproxy.ProxyOrder;
import com.solrator.toolkit.smproxy.SMProxyConfig;
import com.solrator.toolkit.x509.TestPki;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import hosts.CertificateAuthority;
import hosts.SMProxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.FutureTask;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * The CA reached through the SM proxy stand-in: with the CA's own address not answering, the
 * transport turns to the proxy, which forwards each PKIX-CMP message to the CA stand-in.
 */
public class ManagerTransportWithSMProxyTest {

  @Test
  public void createsAUserThroughTheProxyWhenTheCaIsNotReachedDirectly() throws Exception {
    TestProviders.entrust();
    CertificateAuthority ca = CertificateAuthority.withNewKey("CN=Test CA,O=Test");
    ca.addUser("31415926", "ABCD-2345", "CN=Carol,O=Test");
    SMProxy proxy = new SMProxy();
    proxy.route("cmp", "127.0.0.1", ca.start(0));
    proxy.start(0);
    try {
      int closed;
      try (ServerSocket s = new ServerSocket(0)) {
        closed = s.getLocalPort();
      }
      File dir = Files.createTempDirectory("smproxy").toFile();
      File ini = new File(dir, "entrust.ini");
      try (FileWriter w = new FileWriter(ini)) {
        w.write("[Entrust Settings]\nAuthority=127.0.0.1+" + closed + "\nSMProxyURL=" + proxy.getURL() + "\n");
      }
      ManagerTransportWithSMProxy transport = new ManagerTransportWithSMProxy(ini.getPath(), ProxyOrder.PROXYLAST);
      assertTrue(transport.isAvailable());
      assertTrue(transport.getActiveTransport() instanceof SMProxyManagerTransport);

      User carol = new User();
      carol.setConnections(null, transport);
      carol.setCredentialWriter(new FilenameProfileWriter(new File(dir, "carol.epf").getPath()));
      carol.login(new CredentialCreatorOrRecoverer(new SecureStringBuffer("31415926"),
          new AuthorizationCode(new SecureStringBuffer("abcd2345"))), new SecureStringBuffer("Carol-secret1"));
      assertEquals(ca.getVerificationCertificate("31415926"), carol.getVerificationCertificate());
      carol.logout();
    } finally {
      proxy.stop();
      ca.stop();
    }
  }

  @Test
  public void overTlsTheProxyCertificateMustNameTheHost() throws Exception {
    TestProviders.entrust();
    CertificateAuthority ca = CertificateAuthority.withNewKey("CN=Test CA,O=Test");
    ca.addUser("27182818", "ABCD-2345", "CN=Dave,O=Test");
    SMProxy proxy = new SMProxy();
    proxy.route("cmp", "127.0.0.1", ca.start(0));
    proxy.start(0);
    TestPki root = TestPki.root("CN=Proxy CA,O=Test");
    SMProxyConfig config = new SMProxyConfig(true);
    config.setTrustManager(new JSSEX509TrustManager(new X509Certificate[] { root.cert }, null));
    File dir = Files.createTempDirectory("smproxy").toFile();
    try {
      // the same user both times: the proxy whose certificate names another host must not get the request
      for (String name : new String[] { "gate.other.example", "localhost" }) {
        try (ServerSocket front = tlsFront(root, root.issue("CN=" + name + ",O=Test", new TestPki.Options()), proxy.getPort())) {
          User dave = new User();
          dave.setConnections(null, new SMProxyManagerTransport("localhost", front.getLocalPort(), config));
          dave.setCredentialWriter(new FilenameProfileWriter(new File(dir, name + ".epf").getPath()));
          try {
            dave.login(new CredentialCreatorOrRecoverer(new SecureStringBuffer("27182818"),
                new AuthorizationCode(new SecureStringBuffer("abcd2345"))), new SecureStringBuffer("Dave-secret1"));
            assertEquals("the proxy whose certificate names " + name + " was used", "localhost", name);
            assertEquals(ca.getVerificationCertificate("27182818"), dave.getVerificationCertificate());
          } catch (CertificateException e) {
            if (name.equals("localhost")) {
              throw e;
            }
          }
        }
      }
    } finally {
      proxy.stop();
      ca.stop();
    }
  }

  /** A poll of the CA waits for the exchange under way on the same transport instead of closing its connection. */
  @Test
  public void aPollWaitsForTheExchangeUnderWay() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      ManagerTransport transport = new ManagerTransport("127.0.0.1", server.getLocalPort());
      transport.beginNewSession();
      Socket ca = server.accept();
      transport.getOutputStream().write(ManagerTransport.m);
      FutureTask<byte[]> exchange = new FutureTask<>(() -> transport.readPKIXCMPResponse(true));
      daemon(exchange);
      DataInputStream request = new DataInputStream(ca.getInputStream());
      request.readFully(new byte[request.readInt()]); // the request has arrived: the exchange is under way
      Thread poll = new Thread(transport::isAvailable);
      poll.setDaemon(true);
      poll.start();
      while (poll.getState() != Thread.State.BLOCKED && !exchange.isDone()) {
        Thread.sleep(1);
      }
      DataOutputStream reply = new DataOutputStream(ca.getOutputStream());
      reply.writeInt(ManagerTransport.m.length + 1);
      reply.writeByte(5); // final message reply
      reply.write(ManagerTransport.m);
      reply.flush();
      assertArrayEquals(ManagerTransport.m, exchange.get());
    }
  }

  /** A TLS server on 127.0.0.1 with the given certificate that hands each connection on to the port. */
  private static ServerSocket tlsFront(TestPki root, TestPki gate, int port) throws Exception {
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(new KeyManager[] { new JSSEX509KeyManager(new X509Certificate[] { gate.cert, root.cert }, gate.key) }, null, null);
    ServerSocket front = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      try {
        while (true) {
          Socket a = front.accept();
          Socket b = new Socket(InetAddress.getLoopbackAddress(), port);
          for (Socket[] pair : new Socket[][] { { a, b }, { b, a } }) {
            daemon(() -> {
              try (Socket to = pair[1]) {
                pair[0].getInputStream().transferTo(to.getOutputStream());
              } catch (IOException e) {
                // the connection ends
              }
            });
          }
        }
      } catch (IOException e) {
        // closed
      }
    });
    return front;
  }

  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }
}
