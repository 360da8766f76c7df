// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Key provider for the KeyValue element (RSAKeyValue, DSAKeyValue): writes the signer's public
 * key, and reads the verification key. A KeyValue says nothing about who holds the key.
 */
public class KeyProviderImplKeyValue implements KeyProviderInterface {

  protected static final String DSIG_ = "http://www.w3.org/2000/09/xmldsig#";

  protected Document signatureDOMDoc_;
  protected PublicKey publicKey_;
  protected Element[] keyInfoSubelements_;

  /** For verifying: the KeyValue elements are handed over by the key manager. */
  public KeyProviderImplKeyValue() {
  }

  /** For signing: writes the given public key into the signature document. */
  public KeyProviderImplKeyValue(Document signatureDOMDoc, PublicKey publicKey) {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    Utils.checkArgForNull(publicKey, "publicKey");
    signatureDOMDoc_ = signatureDOMDoc;
    publicKey_ = publicKey;
  }

  public Element[] getKeyInfoSubelements() throws KeyProviderException {
    if (publicKey_ == null) {
      throw new KeyProviderException("KeyProvider.01");
    }
    Element keyValue = element(signatureDOMDoc_, "KeyValue");
    Element value;
    if (publicKey_ instanceof RSAPublicKey) {
      RSAPublicKey rsa = (RSAPublicKey) publicKey_;
      value = element(signatureDOMDoc_, "RSAKeyValue");
      value.appendChild(cryptoBinary("Modulus", rsa.getModulus()));
      value.appendChild(cryptoBinary("Exponent", rsa.getPublicExponent()));
    } else if (publicKey_ instanceof DSAPublicKey) {
      DSAParams params = ((DSAPublicKey) publicKey_).getParams();
      value = element(signatureDOMDoc_, "DSAKeyValue");
      value.appendChild(cryptoBinary("P", params.getP()));
      value.appendChild(cryptoBinary("Q", params.getQ()));
      value.appendChild(cryptoBinary("G", params.getG()));
      value.appendChild(cryptoBinary("Y", ((DSAPublicKey) publicKey_).getY()));
    } else {
      throw new KeyProviderException("KeyProvider.02", new Object[] {publicKey_.getAlgorithm()});
    }
    keyValue.appendChild(value);
    return new Element[] {keyValue};
  }

  private static Element element(Document doc, String localName) {
    return doc.createElementNS(DSIG_, IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + localName);
  }

  private Element cryptoBinary(String localName, BigInteger value) throws KeyProviderException {
    byte[] bytes = value.toByteArray();
    if (bytes.length > 1 && bytes[0] == 0) {
      byte[] unsigned = new byte[bytes.length - 1];
      System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
      bytes = unsigned;
    }
    Element e = element(signatureDOMDoc_, localName);
    try {
      e.appendChild(signatureDOMDoc_.createTextNode(
          new String(Utils.base64Encode(bytes), StandardCharsets.US_ASCII)));
    } catch (Exception ex) {
      throw new KeyProviderException("KeyProvider.01", ex);
    }
    return e;
  }

  public void setKeyInfoSubelements(Element[] keyInfoSubelements) {
    Utils.checkArgForNull(keyInfoSubelements, "keyInfoSubelements");
    keyInfoSubelements_ = keyInfoSubelements;
  }

  /** @return the public key of the first KeyValue element */
  public Key getVerifierKey() throws KeyProviderException {
    if (publicKey_ != null) {
      return publicKey_;
    }
    if (keyInfoSubelements_ == null || keyInfoSubelements_.length == 0) {
      throw new KeyProviderException("KeyProvider.03");
    }
    Element keyValue = keyInfoSubelements_[0];
    try {
      Element rsa = DOMUtils.getChildElementByTagNameNS(keyValue, DSIG_, "RSAKeyValue", 1);
      if (rsa != null) {
        return KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(integer(rsa, "Modulus"), integer(rsa, "Exponent")));
      }
      Element dsa = DOMUtils.getChildElementByTagNameNS(keyValue, DSIG_, "DSAKeyValue", 1);
      if (dsa != null) {
        return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(
            integer(dsa, "Y"), integer(dsa, "P"), integer(dsa, "Q"), integer(dsa, "G")));
      }
    } catch (Exception e) {
      throw new KeyProviderException("KeyProvider.04", e);
    }
    throw new KeyProviderException("KeyProvider.05");
  }

  private static BigInteger integer(Element parent, String localName) throws Exception {
    Element e = DOMUtils.getChildElementByTagNameNS(parent, DSIG_, localName, 1);
    String text = (e == null) ? null : DOMUtils.getCharacterData(e);
    if (text == null) {
      throw new KeyProviderException("KeyProvider.04");
    }
    return new BigInteger(1, Utils.base64Decode(text.getBytes(StandardCharsets.US_ASCII)));
  }
}
