package com.solrator.toolkit.x509.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.x509.TestDirectory;
import com.solrator.toolkit.x509.TestPki;

import java.net.ServerSocket;

import javax.naming.NameNotFoundException;

import org.junit.Test;

public class JNDIDirectoryTest {

  @Test
  public void findsUserCertificateByDn() throws Exception {
    TestPki ca = TestPki.root("CN=Directory CA,O=Example,C=US");
    byte[] alice = ca.issue("CN=Alice,O=Example,C=US", new TestPki.Options()).cert.getEncoded();
    TestDirectory ldap = new TestDirectory();
    try {
      // Stored under a lower-case DN with the ;binary option; the lookup below uses other case and
      // no option.
      ldap.add("cn=Alice,o=Example,c=US", "userCertificate;binary", alice);
      JNDIDirectory directory = new JNDIDirectory("127.0.0.1", ldap.port());
      assertEquals("ldap://127.0.0.1:" + ldap.port(), directory.getURL());
      assertTrue(directory.isAvailable());
      // The DN is matched without regard to case, and the attribute is asked for without ;binary.
      byte[][] values = directory.getAttr("CN=Alice,O=Example,C=US", "userCertificate");
      assertEquals(1, values.length);
      assertArrayEquals(alice, values[0]);
      // An existing entry without the attribute gives null, while a missing entry throws.
      assertNull(directory.getAttr("CN=Alice,O=Example,C=US", "cACertificate"));
      try {
        directory.getAttr("CN=Bob,O=Example,C=US", "userCertificate");
        assertTrue("a missing entry was found", false);
      } catch (NameNotFoundException expected) {
      }
      directory.close();
    } finally {
      ldap.stop();
    }
  }

  @Test
  public void closedPortIsNotAvailable() throws Exception {
    int port;
    // The port was free a moment ago and is closed now.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    JNDIDirectory directory = new JNDIDirectory("127.0.0.1", port);
    // Bounds how long isAvailable waits for the connection.
    directory.setConnectionTimeout(2000);
    assertFalse(directory.isAvailable());
  }
}
