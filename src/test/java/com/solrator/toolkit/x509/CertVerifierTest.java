package com.solrator.toolkit.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.exceptions.CertificationSignatureException;
import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.exceptions.LifespanException;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;
import com.solrator.toolkit.x509.testlets.OldBasicConstraintsCertTestlet;
import com.sun.net.httpserver.HttpServer;

import iaik.asn1.BIT_STRING;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chain validation through CertVerifier: a trusted root, an intermediate CA found at the
 * caIssuers location of the end entity's AIA extension (served over HTTP), and the end entity.
 */
public class CertVerifierTest {

  private static HttpServer http;
  private static TestPki root;
  private static TestPki intermediate;
  private static String caIssuers;

  @BeforeClass
  public static void setUp() throws Exception {
    root = TestPki.root("CN=Chain Root,O=Example,C=US");
    TestPki.Options ca = new TestPki.Options();
    ca.ca = true;
    // Backdated 30 days, so the intermediate already covers the dates 10 and 20 days ago used
    // below.
    ca.notBefore = new Date(System.currentTimeMillis() - 30 * TestPki.DAY);
    intermediate = root.issue("CN=Chain Intermediate,O=Example,C=US", ca);
    byte[] der = intermediate.cert.getEncoded();
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Only the root is given to CertVerifier, so the intermediate must be fetched from here.
    http.createContext("/intermediate.cer", ex -> {
      ex.sendResponseHeaders(200, der.length);
      ex.getResponseBody().write(der);
      ex.close();
    });
    http.start();
    // The numeric loopback address, matching the address the server is bound to.
    caIssuers = "http://127.0.0.1:" + http.getAddress().getPort() + "/intermediate.cer";
  }

  @AfterClass
  public static void tearDown() {
    http.stop(0);
  }

  private static TestPki.Options endEntity() {
    TestPki.Options o = new TestPki.Options();
    o.caIssuersUrl = caIssuers;
    return o;
  }

  @Test
  public void validatesChainBuiltThroughAiaIssuer() throws Exception {
    X509Certificate ee = intermediate.issue("CN=Good User,O=Example,C=US", endEntity()).cert;
    // The chain comes back ordered from the root down to the end entity.
    X509Certificate[] chain = new CertVerifier(root.cert, null, null).validate(ee);
    assertArrayEquals(new X509Certificate[] { root.cert, intermediate.cert, ee }, chain);
  }

  @Test
  public void refusesExpiredAndWronglySignedCertificates() throws Exception {
    CertVerifier verifier = new CertVerifier(root.cert, null, null);
    TestPki.Options expired = endEntity();
    // Valid from 20 days ago until yesterday: expired now, but valid 10 days ago.
    expired.notBefore = new Date(System.currentTimeMillis() - 20 * TestPki.DAY);
    expired.notAfter = new Date(System.currentTimeMillis() - TestPki.DAY);
    try {
      verifier.validate(intermediate.issue("CN=Expired User,O=Example,C=US", expired).cert);
      fail("an expired certificate was accepted");
    } catch (LifespanException expected) {
    }
    // it names the intermediate as issuer, but another key signed it
    try {
      verifier.validate(intermediate.forge("CN=Forged User,O=Example,C=US", endEntity()).cert);
      fail("a certificate not signed by its issuer was accepted");
    } catch (CertificationSignatureException expected) {
    }
    // a critical extension the toolkit does not understand makes the certificate invalid
    TestPki.Options unknown = endEntity();
    unknown.unknownCritical = true;
    try {
      verifier.validate(intermediate.issue("CN=Odd User,O=Example,C=US", unknown).cert);
      fail("a certificate with an unknown critical extension was accepted");
    } catch (ExtensionException expected) {
    }
    // at a date inside its validity period the expired certificate is valid
    X509Certificate old = intermediate.issue("CN=Old User,O=Example,C=US", expired).cert;
    assertArrayEquals(new X509Certificate[] { root.cert, intermediate.cert, old },
        verifier.validate(old, new Date(System.currentTimeMillis() - 10 * TestPki.DAY)));
  }

  /** The path length of the old basicConstraints counts the CAs below a CA, not the end entity. */
  @Test
  public void oldBasicConstraintsPathLengthZeroLetsACaIssueEndEntities() throws Exception {
    X509Certificate ee = intermediate.issue("CN=Old Style User,O=Example,C=US", endEntity()).cert;
    SEQUENCE value = new SEQUENCE();
    value.addComponent(new BIT_STRING(new byte[] { (byte) 0x80 }));
    value.addComponent(new INTEGER(0));
    OldBasicConstraints caWithoutSubCas = new OldBasicConstraints();
    caWithoutSubCas.init(value);
    OldBasicConstraintsCertTestlet testlet = new OldBasicConstraintsCertTestlet();
    // The testlet gets the whole chain, root first, so it can count the CAs below the certificate
    // it validates.
    testlet.init(new X509Certificate[] { root.cert, intermediate.cert, ee }, null);
    // The constraint is handed over as if read from a certificate; validate then applies it to the
    // certificate given.
    testlet.notify(caWithoutSubCas, null);
    // Only the end entity is below the intermediate, which path length 0 allows.
    testlet.validate(intermediate.cert, null);
    // on the root the same constraint is broken by the intermediate below it
    try {
      testlet.validate(root.cert, null);
      fail("a CA below a CA with path length 0 was accepted");
    } catch (ExtensionException expected) {
    }
  }
}
