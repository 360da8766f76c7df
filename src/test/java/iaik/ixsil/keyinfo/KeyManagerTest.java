package iaik.ixsil.keyinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.Trustmanager;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.TestPki;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.ixsil.exceptions.KeyManagerException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The signer's KeyInfo with its certificate, read back through the key manager properties: the
 * key is handed out only when the toolkit's Trustmanager validates the certificate.
 */
public class KeyManagerTest {

  @BeforeClass
  public static void init() throws Exception {
    IXSILInit.init(new URI("iaik/ixsil/init/init.properties"));
  }

  /**
   * The only trust anchor is the given root's certificate; one CertVerifier supplies both the cert
   * store and the verifier.
   */
  static Trustmanager trusting(TestPki root) {
    final CertVerifier certVerifier = new CertVerifier(root.cert, null, null);
    return new Trustmanager(new KeyAndCertificateSource() {
      public CollectionCS getCertStore() {
        return certVerifier.getCertificateStore();
      }

      public CertVerifier getCertVerifier() {
        return certVerifier;
      }
    });
  }

  @Test
  public void x509DataKeyIsHandedOutOnlyIfTheTrustmanagerTrustsTheSigner() throws Exception {
    TestPki root = TestPki.root("CN=XML Root,O=Example,C=US");
    TestPki signer = root.issue("CN=XML Signer,O=Example,C=US", new TestPki.Options());
    Document doc = DOMUtils.createDocumentFromScratch();
    KeyManagerImpl signing = new KeyManagerImpl(doc);
    signing.addKeyProvider(new KeyProviderImplX509Data(doc, new X509Certificate[] {signer.cert}));
    Element keyInfo = signing.getKeyInfo();
    doc.appendChild(keyInfo);

    // A second manager parses the KeyInfo as a verifier would, so the key comes back from the XML
    // and not from the signing side's providers.
    KeyManagerImpl verifying = new KeyManagerImpl(doc);
    verifying.setKeyInfo(keyInfo);
    // The KeyInfo holds only the X509Data, so the first provider is that one.
    KeyProviderImplX509Data x509Data = (KeyProviderImplX509Data) verifying.getKeyProviders()[0];
    x509Data.setTrustManager(trusting(root));
    assertEquals(signer.cert.getPublicKey(), verifying.getVerifierKey());

    // This root did not issue the signer's certificate, so getVerifierKey must throw
    // KeyManagerException.
    x509Data.setTrustManager(trusting(TestPki.root("CN=Other Root,O=Example,C=US")));
    try {
      verifying.getVerifierKey();
      fail("a certificate of an untrusted root gave its key");
    } catch (KeyManagerException expected) {
    }
  }
}
