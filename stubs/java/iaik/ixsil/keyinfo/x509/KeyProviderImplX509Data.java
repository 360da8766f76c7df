// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Key provider for the X509Data element: writes the signer's certificate chain; for verifying it
 * finds the signer's certificate (by X509IssuerSerial, X509SKI, X509SubjectName, or as the
 * certificate that issues none of the others), asks the trust manager whether it is trusted and
 * returns its public key.
 */
public class KeyProviderImplX509Data implements KeyProviderInterface {

  protected static final String DSIG_ = "http://www.w3.org/2000/09/xmldsig#";

  protected Document signatureDOMDoc_;
  protected X509Certificate[] certificates_;
  protected Element[] keyInfoSubelements_;
  protected X509TrustManagerInterface trustManager_;

  /** For verifying: the X509Data elements are handed over by the key manager. */
  public KeyProviderImplX509Data() {
  }

  /**
   * For signing: writes the chain into the signature document.
   *
   * @param chain the signer's certificate first, then its issuers
   */
  public KeyProviderImplX509Data(Document signatureDOMDoc, X509Certificate[] chain) {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    Utils.checkArgForNull(chain, "chain");
    Utils.checkArgForCondition("chain", chain.length == 0);
    signatureDOMDoc_ = signatureDOMDoc;
    certificates_ = chain;
  }

  /** Sets the trust manager that decides on the signer's certificate. */
  public void setTrustManager(X509TrustManagerInterface trustManager) {
    trustManager_ = trustManager;
  }

  public Element[] getKeyInfoSubelements() throws KeyProviderException {
    if (certificates_ == null) {
      throw new KeyProviderException("KeyProvider.01");
    }
    String prefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
    Element x509Data = signatureDOMDoc_.createElementNS(DSIG_, prefix + "X509Data");
    try {
      for (int i = 0; i < certificates_.length; i++) {
        Element cert = signatureDOMDoc_.createElementNS(DSIG_, prefix + "X509Certificate");
        cert.appendChild(signatureDOMDoc_.createTextNode(new String(
            Utils.base64Encode(certificates_[i].getEncoded()), StandardCharsets.US_ASCII)));
        x509Data.appendChild(cert);
      }
    } catch (Exception e) {
      throw new KeyProviderException("KeyProvider.01", e);
    }
    return new Element[] {x509Data};
  }

  public void setKeyInfoSubelements(Element[] keyInfoSubelements) {
    Utils.checkArgForNull(keyInfoSubelements, "keyInfoSubelements");
    keyInfoSubelements_ = keyInfoSubelements;
  }

  public Key getVerifierKey() throws KeyProviderException {
    if (keyInfoSubelements_ == null || keyInfoSubelements_.length == 0) {
      throw new KeyProviderException("KeyProvider.03");
    }
    if (trustManager_ == null) {
      throw new KeyProviderException("KeyProvider.06");
    }
    X509Certificate signerCert;
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      List certs = new ArrayList();
      X500Principal issuer = null;
      BigInteger serial = null;
      byte[] ski = null;
      X500Principal subject = null;
      for (int i = 0; i < keyInfoSubelements_.length; i++) {
        Element data = keyInfoSubelements_[i];
        for (int j = 1; ; j++) {
          Element c = DOMUtils.getChildElementByTagNameNS(data, DSIG_, "X509Certificate", j);
          if (c == null) {
            break;
          }
          certs.add(factory.generateCertificate(new ByteArrayInputStream(decode(c))));
        }
        for (int j = 1; ; j++) {
          Element c = DOMUtils.getChildElementByTagNameNS(data, DSIG_, "X509CRL", j);
          if (c == null) {
            break;
          }
          trustManager_.putCRL((X509CRL) factory.generateCRL(new ByteArrayInputStream(decode(c))));
        }
        Element issuerSerial = DOMUtils.getChildElementByTagNameNS(data, DSIG_, "X509IssuerSerial", 1);
        if (issuerSerial != null && issuer == null) {
          issuer = new X500Principal(text(issuerSerial, "X509IssuerName"));
          serial = new BigInteger(text(issuerSerial, "X509SerialNumber"));
        }
        Element skiElem = DOMUtils.getChildElementByTagNameNS(data, DSIG_, "X509SKI", 1);
        if (skiElem != null && ski == null) {
          ski = decode(skiElem);
        }
        Element subjectElem = DOMUtils.getChildElementByTagNameNS(data, DSIG_, "X509SubjectName", 1);
        if (subjectElem != null && subject == null) {
          subject = new X500Principal(DOMUtils.getCharacterData(subjectElem).trim());
        }
      }
      X509Certificate[] carried = (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
      trustManager_.putCertificates(carried);
      signerCert = findSigner(carried, issuer, serial, ski, subject);
      if (signerCert == null && issuer != null) {
        signerCert = trustManager_.getCertificate(issuer, serial);
      }
      if (signerCert == null && ski != null) {
        signerCert = trustManager_.getCertificate(ski);
      }
      if (signerCert == null && subject != null) {
        X509Certificate[] found = trustManager_.getCertificates(subject);
        signerCert = (found == null || found.length == 0) ? null : found[0];
      }
    } catch (Exception e) {
      throw new KeyProviderException("KeyProvider.04", e);
    }
    if (signerCert == null) {
      throw new KeyProviderException("KeyProvider.05");
    }
    boolean trusted;
    try {
      trusted = trustManager_.isTrusted(signerCert);
    } catch (Exception e) {
      throw new KeyProviderException("KeyProvider.07",
          new Object[] {signerCert.getSubjectX500Principal().getName()}, e);
    }
    if (!trusted) {
      throw new KeyProviderException("KeyProvider.07",
          new Object[] {signerCert.getSubjectX500Principal().getName()});
    }
    return signerCert.getPublicKey();
  }

  private static X509Certificate findSigner(X509Certificate[] certs, X500Principal issuer,
      BigInteger serial, byte[] ski, X500Principal subject) throws Exception {
    for (int i = 0; i < certs.length; i++) {
      X509Certificate c = certs[i];
      if (issuer != null && issuer.equals(c.getIssuerX500Principal()) && serial.equals(c.getSerialNumber())) {
        return c;
      }
      if (ski != null) {
        byte[] ext = c.getExtensionValue("2.5.29.14");
        if (ext != null && Arrays.equals(ski,
            ASN1OctetString.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getOctets())) {
          return c;
        }
      }
      if (subject != null && subject.equals(c.getSubjectX500Principal())) {
        return c;
      }
    }
    if (issuer != null || ski != null || subject != null) {
      return null;
    }
    // without a name, the signer's certificate is the one that issues none of the others
    for (int i = 0; i < certs.length; i++) {
      boolean issuesOther = false;
      for (int j = 0; j < certs.length && !issuesOther; j++) {
        issuesOther = (i != j)
            && certs[j].getIssuerX500Principal().equals(certs[i].getSubjectX500Principal());
      }
      if (!issuesOther) {
        return certs[i];
      }
    }
    return null;
  }

  private static byte[] decode(Element e) throws Exception {
    String text = DOMUtils.getCharacterData(e);
    return Utils.base64Decode((text == null ? "" : text).getBytes(StandardCharsets.US_ASCII));
  }

  private static String text(Element parent, String localName) throws KeyProviderException {
    Element e = DOMUtils.getChildElementByTagNameNS(parent, DSIG_, localName, 1);
    String text = (e == null) ? null : DOMUtils.getCharacterData(e);
    if (text == null) {
      throw new KeyProviderException("KeyProvider.04");
    }
    return text.trim();
  }
}
