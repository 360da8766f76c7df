package com.solrator.toolkit.xencrypt.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.Trustmanager;
import com.solrator.toolkit.User;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.xencrypt.exceptions.DecryptorException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.cms.TestCerts;
import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.core.Position;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Encrypts with Encryptor and EncryptedElementSet, for a logged-in User's certificate (AES-128
 * content key encrypted with RSA) and for a shared AES key encryption key (AES key wrap), and
 * decrypts with Decryptor back to the document's bytes before encryption.
 */
public class XmlEncryptionTest {

  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
  static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
  /**
   * Carries a prefixed and a default namespace and a comment, all of which must come back byte for
   * byte after decryption.
   */
  static final String ORDER =
      "<o:Order xmlns:o=\"urn:example:order\" xmlns=\"urn:example:default\">\n"
      + "  <o:Item count=\"2\"><title>Book</title></o:Item>\n"
      + "  <o:Note>may change</o:Note>\n"
      + "  <!-- comment -->\n"
      + "</o:Order>";

  static XMLEInit init;
  static User alice;
  static User bob;

  @BeforeClass
  public static void login() throws Exception {
    TestProviders.entrust();
    TestProviders.iaik();
    // IXSIL must be initialised before any Signer, Verifier or AlgorithmFactory is used.
    IXSILInit.init(new URI("iaik/ixsil/init/init.properties"));
    init = new XMLEInit();
    TestCerts.Entity ca = TestCerts.ca("XML Test CA");
    alice = TestCerts.login(TestCerts.entity("Alice", ca), ca, "Secret-word1".toCharArray());
    // Bob has his own CA, so neither user's chain vouches for the other.
    TestCerts.Entity bobsCa = TestCerts.ca("Bob's CA");
    bob = TestCerts.login(TestCerts.entity("Bob", bobsCa), bobsCa, "Secret-word1".toCharArray());
  }

  @AfterClass
  public static void logout() throws Exception {
    alice.logout();
    bob.logout();
  }

  static byte[] bytes(EncryptionHandler handler) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    handler.toOutputStream(out);
    return out.toByteArray();
  }

  static Decryptor decryptor(byte[] xml) throws Exception {
    return new Decryptor(init, new ByteArrayInputStream(xml));
  }

  /** Encrypts o:Item for Alice (the Encryptor's defaults: AES-128, RSA PKCS#1 v1.5). */
  static byte[] encryptItemForAlice(Encryptor encryptor) throws Exception {
    // addRecipient goes by the trust manager set at that moment, which must trust the recipient's
    // CA.
    encryptor.setTrustmanager(new Trustmanager(alice));
    EncryptedElementSet set = new EncryptedElementSet(encryptor);
    set.addElement((Element) encryptor.getDocument().getElementsByTagNameNS("urn:example:order", "Item").item(0));
    set.addRecipient(alice.getEncryptionCertificate());
    set.encrypt();
    return bytes(encryptor);
  }

  static Verifier verifier(byte[] xml, User user) throws Exception {
    // The base URI is the one the signer used; the XPath finds Signature with the dsig prefix
    // bound to its namespace.
    Verifier verifier = new Verifier(new ByteArrayInputStream(xml), new URI("http://example.org/order.xml"),
        "//dsig:Signature", "dsig " + DSIG);
    // The decryption transform needs the initializer and the user to decrypt during verification.
    verifier.setXMLEinitializer(init);
    verifier.setUser(user);
    return verifier;
  }

  /** Decrypts the first EncryptedData element and returns the document's bytes. */
  static byte[] decrypt(Decryptor decryptor) throws Exception {
    decryptor.decrypt((Element) decryptor.getDocument().getElementsByTagNameNS(XENC, "EncryptedData").item(0));
    decryptor.decryptComplete();
    return bytes(decryptor);
  }

  static void assertRefused(Decryptor decryptor, String reason) throws Exception {
    try {
      decrypt(decryptor);
      fail();
    } catch (DecryptorException e) {
      // Every refusal carries Decryptor.05; the specific reason is found only in the stack trace
      // text, which includes the causes.
      assertEquals("Decryptor.05", e.getMessageId());
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      assertTrue(trace.toString(), trace.toString().contains(reason));
    }
  }

  @Test
  public void elementEncryptedForAnRsaRecipientDecryptsWithTheRecipientsKeyOnly() throws Exception {
    Encryptor encryptor = new Encryptor(init, new ByteArrayInputStream(ORDER.getBytes(StandardCharsets.UTF_8)));
    // The original is the parser's serialisation before encryption, not ORDER's raw text, so the
    // comparison is with like bytes.
    byte[] original = bytes(encryptor);
    byte[] encrypted = encryptItemForAlice(encryptor);
    String text = new String(encrypted, StandardCharsets.UTF_8);
    assertFalse(text.contains("Book"));
    assertTrue(text.contains(XENC + "rsa-1_5") && text.contains(XENC + "aes128-cbc"));

    Decryptor decryptor = decryptor(encrypted);
    decryptor.addUser(alice);
    // Recipients are read from the EncryptedKey before anything is decrypted.
    assertEquals("[CN=Alice]", decryptor.getRecipients().toString());
    assertArrayEquals(original, decrypt(decryptor));

    decryptor = decryptor(encrypted);
    decryptor.addUser(bob);
    assertRefused(decryptor, "EncryptedKey cannot be decrypted by the current User.");
  }

  /**
   * Two elements of one set share one EncryptedKey under the document element, which each
   * EncryptedData finds through its RetrievalMethod; decryptComplete removes it once both are
   * decrypted, and decrypting afterwards is refused.
   */
  @Test
  public void twoElementsShareAKeyThatDecryptCompleteRemoves() throws Exception {
    Encryptor encryptor = new Encryptor(init, new ByteArrayInputStream(ORDER.getBytes(StandardCharsets.UTF_8)));
    byte[] original = bytes(encryptor);
    encryptor.setTrustmanager(new Trustmanager(alice));
    EncryptedElementSet set = new EncryptedElementSet(encryptor);
    set.addElement((Element) encryptor.getDocument().getElementsByTagNameNS("urn:example:order", "Item").item(0));
    set.addElement((Element) encryptor.getDocument().getElementsByTagNameNS("urn:example:order", "Note").item(0));
    set.addRecipient(alice.getEncryptionCertificate());
    set.encrypt();

    Decryptor decryptor = decryptor(bytes(encryptor));
    decryptor.addUser(alice);
    NodeList data = decryptor.getDocument().getElementsByTagNameNS(XENC, "EncryptedData");
    Element first = (Element) data.item(0);
    decryptor.decrypt(first);
    // The NodeList is live, so after the first element is decrypted item(0) is the second
    // EncryptedData.
    decryptor.decrypt((Element) data.item(0));
    decryptor.decryptComplete();
    assertArrayEquals(original, bytes(decryptor));
    try {
      // first is no longer in the document, so decrypting it again is refused with Decryptor.03.
      decryptor.decrypt(first);
      fail();
    } catch (DecryptorException e) {
      assertEquals("Decryptor.03", e.getMessageId());
    }
  }

  /**
   * Two elements of one set for Alice and Bob: each recipient's decryptComplete also removes the
   * other recipient's EncryptedKey, whose data is gone, so the document is the original again.
   */
  @Test
  public void twoElementsForTwoRecipientsDecryptToTheOriginalForEach() throws Exception {
    Encryptor encryptor = new Encryptor(init, new ByteArrayInputStream(ORDER.getBytes(StandardCharsets.UTF_8)));
    byte[] original = bytes(encryptor);
    // AES-256 and RSA-OAEP replace the defaults, so the set is not tied to one pair of algorithms.
    encryptor.setSymmetricAlgorithm(XENC + "aes256-cbc");
    encryptor.setEncryptedKeyAlgorithm(XENC + "rsa-oaep-mgf1p");
    encryptor.setTrustmanager(new Trustmanager(alice));
    EncryptedElementSet set = new EncryptedElementSet(encryptor);
    set.addElement((Element) encryptor.getDocument().getElementsByTagNameNS("urn:example:order", "Item").item(0));
    set.addElement((Element) encryptor.getDocument().getElementsByTagNameNS("urn:example:order", "Note").item(0));
    set.addRecipient(alice.getEncryptionCertificate());
    // Bob's CA differs from Alice's, so his certificate is added only after the trust manager is
    // switched to his.
    encryptor.setTrustmanager(new Trustmanager(bob));
    set.addRecipient(bob.getEncryptionCertificate());
    set.encrypt();
    byte[] encrypted = bytes(encryptor);

    for (User user : new User[] {alice, bob}) {
      Decryptor decryptor = decryptor(encrypted);
      decryptor.addUser(user);
      // The helper then decrypts the next EncryptedData in the live list and calls
      // decryptComplete.
      decryptor.decrypt((Element) decryptor.getDocument().getElementsByTagNameNS(XENC, "EncryptedData").item(0));
      assertArrayEquals(original, decrypt(decryptor));
    }
  }

  @Test
  public void documentEncryptedWithASharedAesKeyDecryptsWithThatKeyOnly() throws Exception {
    byte[] keyId = "order-key".getBytes(StandardCharsets.US_ASCII);
    // 16 bytes make an AES-128 key, the size kw-aes128 needs.
    SecretKeySpec kek = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
    Encryptor encryptor = new Encryptor(init, new ByteArrayInputStream(ORDER.getBytes(StandardCharsets.UTF_8)));
    byte[] original = bytes(encryptor);
    encryptor.setEncryptedKeyAlgorithm(XENC + "kw-aes128");
    EncryptedElementSet set = new EncryptedElementSet(encryptor);
    // Encrypting the document element makes EncryptedData the new root.
    set.addElement(encryptor.getDocument().getDocumentElement());
    // The key identifier is written into the output; the decryptor must hold a key under the same
    // identifier.
    set.addKeyEncryptionKey(kek, keyId);
    set.encrypt();
    byte[] encrypted = bytes(encryptor);
    assertEquals("EncryptedData", encryptor.getDocument().getDocumentElement().getLocalName());

    Decryptor decryptor = decryptor(encrypted);
    decryptor.addKeyEncryptionKey(kek, keyId);
    assertArrayEquals(original, decrypt(decryptor));

    decryptor = decryptor(encrypted);
    // A different key under the same identifier gets as far as the unwrap step and fails there.
    decryptor.addKeyEncryptionKey(new SecretKeySpec(new byte[16], "AES"), keyId);
    assertRefused(decryptor, "Failed to unwrap ciphertext using AES key wrap algorithm.");
  }

  /** Signs the document enveloped with the enveloped-signature and decryption transforms. */
  static byte[] signWithDecryptionTransform(Document doc) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    kpg.initialize(2048);
    KeyPair signerKeys = kpg.generateKeyPair();
    Signer signer = new Signer(doc, new URI("http://example.org/order.xml"),
        new Position("/o:Order", "o urn:example:order", 0));
    AlgorithmFactory factory = AlgorithmFactory.createFactory();
    SignerSignedInfo signedInfo = signer.getSignature().getSignerSignedInfo();
    signedInfo.setCanonicalizationAlgorithm(factory.createCanonicalizationAlgorithm(
        new URI("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")));
    SignatureAlgorithm signatureAlgorithm = factory.createSignatureAlgorithm(new URI(DSIG + "rsa-sha1"));
    signatureAlgorithm.setSignerKey(signerKeys.getPrivate());
    signedInfo.setSignatureAlgorithm(signatureAlgorithm);
    SignerReference ref = signedInfo.createReference();
    // The empty URI refers to the whole document.
    ref.setURI(new URI(""));
    // Order matters: the Signature is removed first, then the decryption transform restores
    // encrypted parts before digesting.
    ref.insertTransformAt(factory.createTransform(new URI(DSIG + "enveloped-signature")), 0);
    ref.insertTransformAt(factory.createTransform(new URI("http://www.w3.org/2001/04/decrypt#")), 1);
    ref.setDigestAlgorithm(factory.createDigestAlgorithm(new URI(DSIG + "sha1")));
    signedInfo.addReference(ref);
    KeyManagerImpl keyManager = new KeyManagerImpl(doc);
    keyManager.addKeyProvider(new KeyProviderImplKeyValue(doc, signerKeys.getPublic()));
    signer.getSignature().setSignerKeyManager(keyManager);
    signer.getSignature().sign();
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    // Serialised so that the Encryptor parses the signed document from bytes.
    DOMUtils.serializeDocument(signer.toDocument(), signed);
    return signed.toByteArray();
  }

  static Document parse(byte[] xml) throws Exception {
    return DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(xml), null, DOMUtils.VALIDATION_NO_, null, null);
  }

  /**
   * The decryption transform as Verifier joins it: a signature over the order with the
   * enveloped-signature and decryption transforms verifies after o:Item is encrypted for Alice
   * once Verifier hands the transform the initializer and Alice; with Bob only, it cannot decrypt
   * and names Alice as the user it needs.
   */
  @Test
  public void signatureWithDecryptionTransformVerifiesAfterAnElementIsEncrypted() throws Exception {
    byte[] signed = signWithDecryptionTransform(parse(ORDER.getBytes(StandardCharsets.UTF_8)));

    byte[] encrypted = encryptItemForAlice(new Encryptor(init, new ByteArrayInputStream(signed)));

    // Alice's key lets the transform decrypt o:Item, so the digest matches the signed plaintext.
    assertTrue(verifier(encrypted, alice).getSignature().verify());
    Verifier verifier = verifier(encrypted, bob);
    try {
      verifier.getSignature().verify();
      fail();
    } catch (Exception e) {
      // A failed verification still names the user whose key was needed.
      assertEquals("[CN=Alice]", verifier.getRequiredUsers().toString());
    }
  }

  /**
   * An EncryptedData without an Id cannot be named in an Except, so the decryption transform
   * leaves it encrypted when signing and when verifying.
   */
  @Test
  public void signatureWithDecryptionTransformCoversEncryptedDataWithoutId() throws Exception {
    Document doc = parse(encryptItemForAlice(new Encryptor(init, new ByteArrayInputStream(ORDER.getBytes(StandardCharsets.UTF_8)))));
    ((Element) doc.getElementsByTagNameNS(XENC, "EncryptedData").item(0)).removeAttribute("Id");
    assertTrue(verifier(signWithDecryptionTransform(doc), bob).getSignature().verify());
  }
}
