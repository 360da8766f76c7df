package com.solrator.toolkit.roaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.credentials.KeytoolIdentity;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.credentials.RoamingCredentialReader;
import com.solrator.toolkit.credentials.StreamProfileReader;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.smproxy.ProxyOrder;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;

import hosts.RoamingServer;
import hosts.SMProxy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A roaming user against the roaming server stand-in: registration over TLS with the user's keys,
 * the SPEKE login that fetches the profile (directly and through the SM proxy stand-in), a
 * password change and the deregistration.
 */
public class RoamingUserTest {

  private static final String PASSWORD = KeytoolIdentity.PASSWORD;
  private static KeytoolIdentity id;
  private static RoamingServer server;
  private static SMProxy proxy;
  private static String epf;
  private static String ini;

  @BeforeClass
  public static void setUp() throws Exception {
    TestProviders.entrust();
    id = KeytoolIdentity.make();
    epf = new File(id.dir, "alice.epf").getPath();
    User alice = new User();
    alice.setCredentialWriter(new FilenameProfileWriter(epf));
    try (FileInputStream in = new FileInputStream(id.p12)) {
      alice.login(new PKCS12Reader(in), new SecureStringBuffer(PASSWORD));
    }
    alice.logout();

    // the server's certificate, from the same CA, for the roaming server purpose
    String p12 = new File(id.dir, "server.p12").getPath();
    String csr = new File(id.dir, "server.csr").getPath();
    String pem = new File(id.dir, "server.pem").getPath();
    String ca = new File(id.dir, "ca.p12").getPath();
    KeytoolIdentity.keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname",
        "CN=Roaming Server,O=Test", "-validity", "30", "-keystore", p12, "-storepass", "server-secret");
    KeytoolIdentity.keytool("-certreq", "-alias", "server", "-keystore", p12, "-storepass", "server-secret", "-file", csr);
    KeytoolIdentity.keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", ca, "-storepass", "ca-secret", "-validity",
        "30", "-ext", "EKU=1.2.840.113533.7.74.1", "-infile", csr, "-outfile", pem);
    KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
    try (FileInputStream in = new FileInputStream(p12)) {
      ks.load(in, "server-secret".toCharArray());
    }
    CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
    X509Certificate caCert;
    try (FileInputStream in = new FileInputStream(new File(id.dir, "ca.pem"))) {
      caCert = (X509Certificate) cf.generateCertificate(in);
    }
    X509Certificate serverCert;
    try (FileInputStream in = new FileInputStream(pem)) {
      serverCert = (X509Certificate) cf.generateCertificate(in);
    }
    server = new RoamingServer(new X509Certificate[] { serverCert, caCert },
        (PrivateKey) ks.getKey("server", "server-secret".toCharArray()), caCert);
    server.start(0, 0);
    proxy = new SMProxy();
    proxy.route("speke", "127.0.0.1", server.getPort());
    proxy.start(0);

    ini = new File(id.dir, "entrust.ini").getPath();
    try (FileWriter w = new FileWriter(ini)) {
      w.write("[Entrust Settings]\nProfileServer=127.0.0.1+" + server.getPort() + "\nRoamingSSLPort=" + server.getTlsPort()
          + "\nRoamSearchBase=o=Test\nSMRoamingProxyURL=" + proxy.getURL() + "\n");
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    proxy.stop();
    server.stop();
  }

  private static SecureStringBuffer pw(String s) {
    return new SecureStringBuffer(s);
  }

  @Test
  public void registersLogsInChangesThePasswordAndDeregisters() throws Exception {
    User original = new User(epf, pw(PASSWORD), ini);
    Certificate cert = original.getVerificationCertificate();
    byte[] key = original.getSigningKey().getEncoded();
    original.logout();

    new RoamingUser(ini).register(epf, "alice", pw(PASSWORD));
    assertTrue(server.isRegistered("alice"));

    RoamingUser roaming = new RoamingUser(ini);
    roaming.login("Alice", pw(PASSWORD));
    User fromServer = new User();
    fromServer.login(new StreamProfileReader(new ByteArrayInputStream(roaming.getProfile())), pw(PASSWORD));
    assertEquals(cert, fromServer.getVerificationCertificate());
    assertArrayEquals(key, fromServer.getSigningKey().getEncoded());
    fromServer.logout();

    roaming.changePassword(pw(PASSWORD), pw("Alice-roams2"));
    roaming.logout();
    try {
      new RoamingUser(ini).login("alice", pw(PASSWORD));
      fail("the old password must be refused");
    } catch (UserBadPasswordException expected) {
    }

    // the login through the SM proxy, with the reader of a proxied configuration
    User proxied = new User();
    proxied.login(new RoamingCredentialReader("alice", ini, true), pw("Alice-roams2"));
    assertEquals(cert, proxied.getVerificationCertificate());
    proxied.logout();

    RoamingUser last = new RoamingUser(ini);
    last.login("alice", pw("Alice-roams2"));
    last.deregister();
    assertFalse(server.isRegistered("alice"));
  }

  @Test
  public void unknownUserIsRefused() throws Exception {
    try {
      new RoamingUser(ini).login("nobody", pw(PASSWORD));
      fail("an unregistered user must be refused");
    } catch (RoamingException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Unknown user"));
    }
  }

  @Test(timeout = 10000)
  public void proxyLastProbeOfASilentServerEndsWithinTheConnectTimeLimit() throws Exception {
    // a listener whose accept queue is full drops further connects, as a silent host does
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket a = new Socket(); Socket b = new Socket()) {
      a.connect(silent.getLocalSocketAddress());
      b.connect(silent.getLocalSocketAddress());
      // the test INI with its profile server moved to the silent listener, and a 1 s connect limit
      IniFile settings = new IniFile(new ByteArrayInputStream(new String(Files.readAllBytes(Paths.get(ini)), "UTF-8")
          .replace("+" + server.getPort() + "\n", "+" + silent.getLocalPort() + "\n").getBytes("UTF-8")));
      settings.putInt("Directory Connection Settings", "DirectoryConnectTimeLimit", 1);
      // the direct probe times out after 1 s, so the proxied configuration is chosen
      assertNotNull(new RoamingConfigurationWithSMProxy(settings, ProxyOrder.PROXYLAST).getSMRoamingProxyURL());
    }
  }
}
