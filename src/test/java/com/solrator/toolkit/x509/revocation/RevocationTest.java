package com.solrator.toolkit.x509.revocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.RevocationConfigItem;
import com.solrator.toolkit.x509.TestDirectory;
import com.solrator.toolkit.x509.TestPki;
import com.solrator.toolkit.x509.UserRevocationInfo;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.sun.net.httpserver.HttpServer;

import hosts.OcspResponder;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Revocation checking through CertVerifier, with certificates of one test CA: its CRL in the LDAP
 * directory (found at the CA's entry), its CRL over HTTP (found at the CRL distribution point),
 * and the OCSP stand-in (found at the AIA OCSP location). Each source revokes a different
 * certificate, so a refusal shows that source was read.
 */
public class RevocationTest {

  private static TestDirectory ldap;
  private static HttpServer http;
  private static OcspResponder ocsp;
  private static TestPki ca;
  private static String crlUrl;
  private static TestPki.Options viaLdap = new TestPki.Options();
  private static TestPki.Options viaHttp = new TestPki.Options();
  private static TestPki.Options viaOcsp = new TestPki.Options();
  private static X509Certificate ldapRevoked;
  private static X509Certificate httpRevoked;
  private static X509Certificate ocspRevoked;

  @BeforeClass
  public static void setUp() throws Exception {
    ca = TestPki.root("CN=Revoking CA,O=Example,C=US");
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.start();
    crlUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl";
    ocsp = new OcspResponder(ca.cert, ca.key);
    ocsp.start(0);
    viaHttp.crlUrl = crlUrl;
    viaOcsp.ocspUrl = ocsp.getURL();
    ldapRevoked = ca.issue("CN=Revoked In Directory,O=Example,C=US", viaLdap).cert;
    httpRevoked = ca.issue("CN=Revoked Over HTTP,O=Example,C=US", viaHttp).cert;
    ocspRevoked = ca.issue("CN=Revoked By OCSP,O=Example,C=US", viaOcsp).cert;

    ldap = new TestDirectory();
    ldap.add("cn=Revoking CA,o=Example,c=US", "certificateRevocationList;binary",
        ca.crl(ldapRevoked.getSerialNumber()));
    byte[] httpCrl = ca.crl(httpRevoked.getSerialNumber());
    http.createContext("/ca.crl", ex -> {
      ex.sendResponseHeaders(200, httpCrl.length);
      ex.getResponseBody().write(httpCrl);
      ex.close();
    });
    ocsp.revoke(ocspRevoked.getSerialNumber(), new Date(System.currentTimeMillis() - 60000));
  }

  @AfterClass
  public static void tearDown() {
    ldap.stop();
    http.stop(0);
    ocsp.stop();
  }

  private static CertVerifier withDirectory() {
    return new CertVerifier(ca.cert, new JNDIDirectory("127.0.0.1", ldap.port()), null);
  }

  private static void assertRevoked(CertVerifier verifier, X509Certificate cert) throws Exception {
    try {
      verifier.validate(cert);
      fail("the revoked certificate '" + cert.getSubjectDN() + "' was accepted");
    } catch (RevocationException expected) {
      assertEquals(cert, expected.getCertificate());
    }
  }

  @Test
  public void crlFromDirectory() throws Exception {
    CertVerifier verifier = withDirectory();
    assertEquals(2, verifier.validate(ca.issue("CN=Good In Directory,O=Example,C=US", viaLdap).cert).length);
    assertRevoked(verifier, ldapRevoked);
  }

  @Test
  public void crlOverHttp() throws Exception {
    CertVerifier verifier = withDirectory();
    assertEquals(2, verifier.validate(ca.issue("CN=Good Over HTTP,O=Example,C=US", viaHttp).cert).length);
    assertRevoked(verifier, httpRevoked);
    // with a directory a CRL is required: a distribution point without one fails the check
    TestPki.Options missing = new TestPki.Options();
    missing.crlUrl = crlUrl.replace("ca.crl", "none.crl");
    try {
      verifier.validate(ca.issue("CN=Unknown Over HTTP,O=Example,C=US", missing).cert);
      fail("a certificate without a CRL was accepted");
    } catch (CertificationException expected) {
      assertFalse(expected instanceof RevocationException);
    }
  }

  @Test
  public void ocspResponder() throws Exception {
    OCSPConfiguration config = new OCSPConfiguration();
    config.setUseNonce(true);
    UserRevocationInfo info = new UserRevocationInfo(
        new RevocationConfigItem[] { new RevocationConfigItem(RevocationConfigItem.OCSP, config) }, null, 0);
    CertVerifier verifier = new CertVerifier(ca.cert, null, null, info);
    assertEquals(2, verifier.validate(ca.issue("CN=Good By OCSP,O=Example,C=US", viaOcsp).cert).length);
    assertRevoked(verifier, ocspRevoked);
  }

  @Test
  public void ocspAnswerSignedWithAnotherKeyIsRefused() throws Exception {
    OcspResponder impostor = new OcspResponder(ca.cert, TestPki.keyPair().getPrivate());
    impostor.start(0);
    try {
      OCSPConfiguration config = new OCSPConfiguration(new java.net.URL(impostor.getURL()));
      UserRevocationInfo info = new UserRevocationInfo(
          new RevocationConfigItem[] { new RevocationConfigItem(RevocationConfigItem.OCSP, config) }, null, 0);
      new CertVerifier(ca.cert, null, null, info).validate(ca.issue("CN=Good By OCSP,O=Example,C=US", viaOcsp).cert);
      fail("an OCSP answer with a bad signature was trusted");
    } catch (CertificationException expected) {
      assertFalse(expected instanceof RevocationException);
    } finally {
      impostor.stop();
    }
  }

  @Test
  public void ocspOverHttpsThroughTheConfiguredStreamHandler() throws Exception {
    URL plain = new URL(ocsp.getURL());
    OCSPConfiguration config = new OCSPConfiguration(new URL("https", plain.getHost(), plain.getPort(), plain.getFile()));
    // the handler carries the https location to the responder
    config.setSSLConfiguration(null, null, new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL u) throws IOException {
        return plain.openConnection();
      }
    });
    UserRevocationInfo info = new UserRevocationInfo(
        new RevocationConfigItem[] { new RevocationConfigItem(RevocationConfigItem.OCSP, config) }, null, 0);
    CertVerifier verifier = new CertVerifier(ca.cert, null, null, info);
    assertEquals(2, verifier.validate(ca.issue("CN=Good Over HTTPS,O=Example,C=US", viaOcsp).cert).length);
  }

  @Test
  public void ocspOverHttpsKeepsItsTlsSettingsOffTheJvmDefaults() throws Exception {
    SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
    HostnameVerifier hostnames = HttpsURLConnection.getDefaultHostnameVerifier();
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, null, null);
    URL plain = new URL(ocsp.getURL());
    OCSPConfiguration config = new OCSPConfiguration(new URL("https", plain.getHost(), plain.getPort(), plain.getFile()));
    config.setSSLConfiguration(tls.getSocketFactory(), (host, session) -> false, new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL u) throws IOException {
        return plain.openConnection();
      }
    });
    UserRevocationInfo info = new UserRevocationInfo(
        new RevocationConfigItem[] { new RevocationConfigItem(RevocationConfigItem.OCSP, config) }, null, 0);
    try {
      assertEquals(2, new CertVerifier(ca.cert, null, null, info)
          .validate(ca.issue("CN=Good Over HTTPS,O=Example,C=US", viaOcsp).cert).length);
      assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
      assertSame(hostnames, HttpsURLConnection.getDefaultHostnameVerifier());
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(factory);
      HttpsURLConnection.setDefaultHostnameVerifier(hostnames);
    }
  }

  @Test(expected = CertificationException.class)
  public void aManagerWithoutRevocationSourcesChecksNothingAndSaysSo() throws Exception {
    new RevocationManager(null).check(ca.issue("CN=Unchecked,O=Example,C=US", viaLdap).cert);
  }
}
