package com.solrator.toolkit.x509.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.smproxy.ProxyOrder;
import com.solrator.toolkit.x509.TestDirectory;
import com.solrator.toolkit.x509.TestPki;

import hosts.SMProxy;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The directory reached through the SM proxy stand-in: each LDAP request goes as an HTTP POST to
 * the proxy, which forwards it to the in-memory directory.
 */
public class JNDIWithSMProxyTest {

  /**
   * The entry and attribute the proxy route must reach in the in-memory directory; both runs below
   * read this same certificate.
   */
  private static final String DN = "cn=Alice,o=Example,c=US";

  @Test
  public void readsTheDirectoryThroughTheProxyAndFailsOverToIt() throws Exception {
    TestDirectory ldap = new TestDirectory();
    SMProxy proxy = new SMProxy();
    try {
      byte[] cert = TestPki.root("CN=Proxy CA,O=Example,C=US").issue("CN=Alice,O=Example,C=US", new TestPki.Options())
          .cert.getEncoded();
      ldap.add(DN, "userCertificate;binary", cert);
      // Requests the proxy gets for "ldap" go on to the in-memory directory's port on loopback.
      proxy.route("ldap", "127.0.0.1", ldap.port());
      proxy.start(0);

      JNDIWithSMProxy always = new JNDIWithSMProxy(ini(proxy.getURL(), ldap.port()).getPath(), ProxyOrder.ALWAYSPROXY);
      assertArrayEquals(cert, always.getAttr(DN, "userCertificate;binary")[0]);
      assertTrue(always.getActiveDirectory() instanceof SMProxyDirectory);

      // the direct directory doesn't answer, so PROXYLAST turns to the proxy
      int closed;
      // A port bound and released at once is one no server listens on, so the direct connection is
      // refused and only the proxy can answer.
      try (ServerSocket s = new ServerSocket(0)) {
        closed = s.getLocalPort();
      }
      JNDIWithSMProxy last = new JNDIWithSMProxy(ini(proxy.getURL(), closed).getPath(), ProxyOrder.PROXYLAST);
      assertTrue(last.isAvailable());
      assertTrue(last.getActiveDirectory() instanceof SMProxyDirectory);
      assertArrayEquals(cert, last.getAttr(DN, "userCertificate;binary")[0]);

      // with both there, PROXYLAST takes the direct one
      JNDIWithSMProxy direct = new JNDIWithSMProxy(ini(proxy.getURL(), ldap.port()).getPath(), ProxyOrder.PROXYLAST);
      assertTrue(direct.isAvailable());
      assertSame(MultipleDirectories.class, direct.getActiveDirectory().getClass());
    } finally {
      proxy.stop();
      ldap.stop();
    }
  }

  private static File ini(String proxyUrl, int ldapPort) throws Exception {
    File ini = File.createTempFile("smproxy", ".ini");
    ini.deleteOnExit();
    try (FileWriter w = new FileWriter(ini)) {
      // Server holds host and port joined by '+', and SMProxyURL names the proxy, so each test run
      // can point at its own ports.
      w.write("[Entrust Settings]\nServer=127.0.0.1+" + ldapPort + "\nSMProxyURL=" + proxyUrl + "\n");
    }
    return ini;
  }
}
