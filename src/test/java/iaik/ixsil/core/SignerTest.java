package iaik.ixsil.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.security.provider.TestProviders;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithmImplECDSA;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signs documents with Signer after IXSILInit.init and checks the signatures with the JDK's own
 * XML signature implementation.
 */
public class SignerTest {

  static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
  /**
   * Has a default namespace, an o:Note the XPath transform leaves out, and a comment that C14N
   * without comments drops.
   */
  static final String ORDER =
      "<o:Order xmlns:o=\"urn:example:order\" xmlns=\"urn:example:default\">\n"
      + "  <o:Item count=\"2\">Book</o:Item>\n"
      + "  <o:Note>may change</o:Note>\n"
      + "  <!-- comment -->\n"
      + "</o:Order>";

  static KeyPair rsa;

  @BeforeClass
  public static void init() throws Exception {
    TestProviders.entrust();
    IXSILInit.init(new URI("iaik/ixsil/init/init.properties"));
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    rsa = kpg.generateKeyPair();
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getElementsByTagNameNS and for the JDK's validator.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Signs the order enveloped, with C14N, the given signature method, and an XPath transform that
   * leaves o:Note out of the signed data.
   */
  static Document signOrder(String signatureMethod) throws Exception {
    return signOrder(signatureMethod, rsa);
  }

  /** As above with the given keys; the KeyValue is written for the RSA keys only. */
  static Document signOrder(String signatureMethod, KeyPair keys) throws Exception {
    Document doc = parse(ORDER);
    // Inserts the Signature as child 0 of o:Order; the first test checks it is the first child,
    // ahead of the whitespace.
    Signer signer = new Signer(doc, new URI("http://example.org/order.xml"),
        new Position("/o:Order", "o urn:example:order", 0));
    AlgorithmFactory factory = AlgorithmFactory.createFactory();
    SignerSignedInfo signedInfo = signer.getSignature().getSignerSignedInfo();
    signedInfo.setCanonicalizationAlgorithm(factory.createCanonicalizationAlgorithm(
        new URI("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")));
    SignatureAlgorithm sigAlg = factory.createSignatureAlgorithm(new URI(signatureMethod));
    sigAlg.setSignerKey(keys.getPrivate());
    signedInfo.setSignatureAlgorithm(sigAlg);

    SignerReference ref = signedInfo.createReference();
    // The empty URI signs the whole document. The transform order matters: the enveloped-signature
    // transform at 0 removes the Signature, then the XPath at 1 drops o:Note.
    ref.setURI(new URI(""));
    ref.insertTransformAt(factory.createTransform(
        new URI("http://www.w3.org/2000/09/xmldsig#enveloped-signature")), 0);
    TransformImplXPath xpath = (TransformImplXPath) factory.createTransform(
        new URI("http://www.w3.org/TR/1999/REC-xpath-19991116"));
    xpath.setXPath("not(ancestor-or-self::o:Note)");
    // The XPath's prefix o needs its own declaration here.
    xpath.addNSDeclaration("o", new URI("urn:example:order"));
    ref.insertTransformAt(xpath, 1);
    ref.setDigestAlgorithm(factory.createDigestAlgorithm(new URI(DSIG + "sha1")));
    signedInfo.addReference(ref);

    // Identity check: only the RSA key pair gets a KeyValue.
    if (keys == rsa) {
      KeyManagerImpl keyManager = new KeyManagerImpl(doc);
      keyManager.addKeyProvider(new KeyProviderImplKeyValue(doc, rsa.getPublic()));
      signer.getSignature().setSignerKeyManager(keyManager);
    }
    signer.getSignature().sign();
    return signer.toDocument();
  }

  static boolean jdkValidates(Document doc) throws Exception {
    return jdkValidates(doc, rsa.getPublic());
  }

  static boolean jdkValidates(Document doc, Key key) throws Exception {
    NodeList sigs = doc.getElementsByTagNameNS(DSIG, "Signature");
    // Validates the first Signature element with the given key, whatever KeyInfo says.
    DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(key), sigs.item(0));
    // Secure validation refuses SHA-1 based algorithms, which these signatures use.
    ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
    XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
    return sig.validate(ctx);
  }

  static Element child(Document doc, String localName) {
    return (Element) doc.getElementsByTagNameNS("urn:example:order", localName).item(0);
  }

  @Test
  public void rsaSha1EnvelopedSignatureValidatesElsewhereAndCoversOnlySelectedData() throws Exception {
    Document doc = signOrder(DSIG + "rsa-sha1");
    Element sig = (Element) doc.getDocumentElement().getFirstChild();
    assertEquals("Signature", sig.getLocalName());
    assertTrue(jdkValidates(doc));

    child(doc, "Note").setTextContent("changed");
    // Changing o:Note keeps the signature valid; changing o:Item breaks it.
    assertTrue("o:Note is filtered out by the XPath transform", jdkValidates(doc));
    child(doc, "Item").setTextContent("Car");
    assertFalse(jdkValidates(doc));
  }

  @Test
  public void rsaSha256SignatureValidatesElsewhere() throws Exception {
    assertTrue(jdkValidates(signOrder("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")));
  }

  @Test
  public void ecdsaSignatureValuesAreReadBothWaysByTheJdk() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
    kpg.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair ec = kpg.generateKeyPair();
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    // For each method the iaik side signs and the JDK verifies, then the JDK signs and Verifier
    // verifies, so the ECDSA value encoding is checked both ways.
    for (String method : new String[] {"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
        "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1"}) {
      assertTrue(method, jdkValidates(signOrder(method, ec), ec.getPublic()));

      Document doc = parse(ORDER);
      // The JDK's signature uses SHA-256 digest and inclusive C14N whatever the signature method
      // is.
      Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null), Collections.singletonList(
          f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
      SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
          (C14NMethodParameterSpec) null), f.newSignatureMethod(method, null), Collections.singletonList(ref));
      f.newXMLSignature(si, null).sign(new DOMSignContext(ec.getPrivate(), doc.getDocumentElement()));
      // Binds the prefix dsig used in the XPath to the XML signature namespace.
      Verifier verifier = new Verifier(doc, new URI("http://example.org/order.xml"), "//dsig:Signature", "dsig " + DSIG);
      verifier.getSignature().getVerifierSignedInfo().getSignatureAlgorithm().setVerifierKey(ec.getPublic());
      assertTrue(method, verifier.getSignature().verify());
    }
  }

  /** Built without the factory, the algorithm signs as its default URI ecdsa-sha256 names. */
  @Test
  public void defaultEcdsaAlgorithmSignsWithSha256InP1363Format() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
    kpg.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair ec = kpg.generateKeyPair();
    byte[] data = ORDER.getBytes(StandardCharsets.UTF_8);
    SignatureAlgorithmImplECDSA ecdsa = new SignatureAlgorithmImplECDSA();
    assertEquals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", ecdsa.getURI().toString());
    ecdsa.setSignerKey(ec.getPrivate());
    ecdsa.setInput(new ByteArrayInputStream(data));
    // P1363 is r and s concatenated at fixed length, the form XML Signature uses for ECDSA, not
    // DER.
    Signature jdk = Signature.getInstance("SHA256withECDSAinP1363Format");
    jdk.initVerify(ec.getPublic());
    jdk.update(data);
    assertTrue(jdk.verify(Utils.readFromInputStream(ecdsa.sign())));
  }

  @Test
  public void unsupportedAlgorithmUriIsRefused() throws Exception {
    try {
      AlgorithmFactory.createFactory().createSignatureAlgorithm(new URI("http://example.org/no-such-alg"));
      fail();
    } catch (AlgorithmFactoryException e) {
      // The exact message is checked, including the URI it names.
      assertEquals("The algorithm http://example.org/no-such-alg is not supported.", e.getMessage());
    }
  }
}
