package com.solrator.toolkit.x509.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.solrator.toolkit.x509.TestPki;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * LDAPS through the toolkit's SSL socket factory: JNDI opens the connection with it, the
 * server's certificate is checked against the LDAPS trust certificates and its host name.
 */
public class LdapsConnectionTest {

  @Test
  public void readsOverLdapsOnlyFromServerOfTrustedCa() throws Exception {
    TestPki ca = TestPki.root("CN=LDAPS CA,O=Example,C=US");
    // The server's CN is the loopback address that JNDIDirectory connects to, so the host name
    // check passes for this certificate.
    TestPki host = ca.issue("CN=127.0.0.1,O=Example,C=US", new TestPki.Options());
    byte[] value = ca.issue("CN=Bob,O=Example,C=US", new TestPki.Options()).cert.getEncoded();

    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    // The server sends its own certificate followed by the CA's; the null trust managers and
    // random fall back to the JDK defaults.
    tls.init(new KeyManager[] { new JSSEX509KeyManager(new X509Certificate[] { host.cert, ca.cert }, host.key) }, null, null);
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Example,c=US");
    // With no schema the in-memory server checks nothing, so entries with any object classes and a
    // binary userCertificate are taken.
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0,
        tls.getServerSocketFactory(), null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add(new Entry("o=Example,c=US", new Attribute("objectClass", "top", "organization")));
    server.add(new Entry("cn=Bob,o=Example,c=US", new Attribute("objectClass", "top", "person"),
        new Attribute("userCertificate;binary", value)));
    server.startListening();
    // The trust store is one per process; it is cleared before each directory and in finally so no
    // CA left here carries over to the next check or to other tests.
    LDAPSTrustStoreSingleton trust = LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton();
    try {
      trust.clearTrustStore();
      LDAPSConfig ldaps = new LDAPSConfig();
      ldaps.setSSLEnabled(true);
      ldaps.addTrustCerts(new X509Certificate[] { ca.cert });
      JNDIDirectory directory = new JNDIDirectory("127.0.0.1", server.getListenPort());
      directory.setLDAPSConfig(ldaps);
      // The DN is given in upper case though the entry was added in lower case; LDAP matches DNs
      // without regard to case.
      assertArrayEquals(value, directory.getAttr("CN=Bob,O=Example,C=US", "userCertificate")[0]);
      directory.close();

      trust.clearTrustStore();
      // The same LDAPSConfig is reused here; only the singleton store was cleared before the other
      // CA's certificate is added.
      ldaps.addTrustCerts(new X509Certificate[] { TestPki.root("CN=Other CA,O=Example,C=US").cert });
      JNDIDirectory untrusting = new JNDIDirectory("127.0.0.1", server.getListenPort());
      untrusting.setLDAPSConfig(ldaps);
      assertFalse("a server from an untrusted CA was reached", untrusting.isAvailable());
    } finally {
      trust.clearTrustStore();
      server.shutDown(true);
    }
  }
}
