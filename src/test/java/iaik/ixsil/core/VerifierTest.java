package iaik.ixsil.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.exceptions.VerifierException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Verifies with Verifier what Signer signed (see SignerTest for the signed document); the key
 * comes from the KeyValue through the key manager properties.
 */
public class VerifierTest {

  static final String DSIG = SignerTest.DSIG;

  @BeforeClass
  public static void init() throws Exception {
    // Runs SignerTest's setup, because the documents checked here are made by
    // SignerTest.signOrder.
    SignerTest.init();
  }

  static String serialize(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DOMUtils.serializeDocument(doc, out);
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * The XPath finds the Signature through the "dsig" prefix, which the last argument binds as
   * "prefix namespace".
   */
  static Verifier verifier(String xml) throws Exception {
    return new Verifier(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
        new URI("http://example.org/order.xml"), "//dsig:Signature", "dsig " + DSIG);
  }

  @Test
  public void signedOrderVerifiesWithItsKeyValueAndFailsOnceATextChanges() throws Exception {
    for (String method : new String[] {DSIG + "rsa-sha1",
        "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"}) {
      String xml = serialize(SignerTest.signOrder(method));
      assertTrue(method, verifier(xml).getSignature().verify());
      // Editing ">may change<" must still verify, so that text lies outside the signed content,
      // while editing ">Book<" below must break it.
      assertTrue(method, verifier(xml.replace(">may change<", ">changed<")).getSignature().verify());
      assertFalse(method, verifier(xml.replace(">Book<", ">Car<")).getSignature().verify());
    }
  }

  @Test
  public void unsupportedSignatureMethodIsRefused() throws Exception {
    String xml = serialize(SignerTest.signOrder(DSIG + "rsa-sha1"))
        .replace(DSIG + "rsa-sha1", "http://example.org/no-such-alg");
    try {
      verifier(xml);
      fail();
    } catch (VerifierException e) {
      Throwable cause = e;
      // If no AlgorithmFactoryException is in the chain, cause ends as null and the loop throws
      // NullPointerException, which fails the test.
      while (!(cause instanceof AlgorithmFactoryException)) {
        cause = cause.getCause();
      }
      assertEquals("The algorithm http://example.org/no-such-alg is not supported.", cause.getMessage());
    }
  }
}
