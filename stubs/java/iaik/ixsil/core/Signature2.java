// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.exceptions.VerifierException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.SignerKeyManager;
import iaik.ixsil.keyinfo.VerifierKeyManager;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * The Signature element (SignedInfo, SignatureValue, KeyInfo, Objects) for signing or, read from
 * a document, for verifying; the use case follows the handler.
 */
public class Signature2 implements SignerSignature, VerifierSignature {

  protected static final String DSIG_ = "http://www.w3.org/2000/09/xmldsig#";

  protected Element signatureDOMElem_;
  protected SignatureHandlerBase signHandler_;
  protected SignedInfo signedInfo_;
  protected Element signatureValueElem_;
  protected byte[] signatureValue_;
  protected Element keyInfoElem_;
  protected SignerKeyManager signerKeyManager_;
  protected VerifierKeyManager verifierKeyManager_;

  /** The manifests in Objects of this signature; their references are digested by sign. */
  protected List manifests_ = new ArrayList();

  protected Signature2(Element signatureElem, SignatureHandlerBase signHandler)
      throws SignatureHandlerException {
    Utils.checkArgForNull(signatureElem, "signatureElem");
    signatureDOMElem_ = signatureElem;
    signHandler_ = signHandler;
    Document doc = signatureElem.getOwnerDocument();
    if (signHandler.useCase_) {
      String prefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
      Element signedInfoElem = doc.createElementNS(DSIG_, prefix + "SignedInfo");
      signatureValueElem_ = doc.createElementNS(DSIG_, prefix + "SignatureValue");
      signatureElem.appendChild(signedInfoElem);
      signatureElem.appendChild(signatureValueElem_);
      signedInfo_ = new SignedInfo(signedInfoElem, signHandler);
      return;
    }
    Element signedInfoElem = DOMUtils.getChildElementByTagNameNS(signatureElem, DSIG_, "SignedInfo", 1);
    signatureValueElem_ = DOMUtils.getChildElementByTagNameNS(signatureElem, DSIG_, "SignatureValue", 1);
    if (signedInfoElem == null || signatureValueElem_ == null) {
      throw new VerifierException("Signature.01");
    }
    signedInfo_ = new SignedInfo(signedInfoElem, signHandler);
    try {
      String text = DOMUtils.getCharacterData(signatureValueElem_);
      signatureValue_ = Utils.base64Decode((text == null ? "" : text).getBytes(StandardCharsets.US_ASCII));
      keyInfoElem_ = DOMUtils.getChildElementByTagNameNS(signatureElem, DSIG_, "KeyInfo", 1);
      if (keyInfoElem_ != null) {
        KeyManagerImpl keyManager = new KeyManagerImpl(doc);
        keyManager.setURIResolverParameters(signHandler.uriResolverParameters_);
        keyManager.setKeyInfo(keyInfoElem_);
        verifierKeyManager_ = keyManager;
      }
    } catch (Exception e) {
      throw new VerifierException("Signature.02", e);
    }
  }

  public SignerSignedInfo getSignerSignedInfo() {
    return signedInfo_;
  }

  public VerifierSignedInfo getVerifierSignedInfo() {
    return signedInfo_;
  }

  public void setSignerKeyManager(SignerKeyManager keyManager) {
    signerKeyManager_ = keyManager;
  }

  public VerifierKeyManager getVerifierKeyManager() {
    return verifierKeyManager_;
  }

  public void setVerifierKeyManager(VerifierKeyManager keyManager) {
    verifierKeyManager_ = keyManager;
  }

  public void setId(String id) {
    DOMUtils.setAttribute(signatureDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
  }

  public Object createObject(String data) {
    return new Object(signatureDOMElem_.getOwnerDocument(), data);
  }

  public Object createObject(Element data) {
    return new Object(signatureDOMElem_.getOwnerDocument(), data);
  }

  public Object createObject(DocumentFragment data) {
    return new Object(signatureDOMElem_.getOwnerDocument(), data);
  }

  public Object createObject(SignatureProperties signatureProperties) {
    return new Object(signatureDOMElem_.getOwnerDocument(), signatureProperties);
  }

  public Object createObject(SignerManifest manifest) {
    manifests_.add(manifest);
    return new Object(signatureDOMElem_.getOwnerDocument(), (Manifest2) manifest);
  }

  /** Appends the Object element and registers the IDs it carries in the document. */
  public void addObject(Object object) throws SignatureHandlerException {
    Utils.checkArgForNull(object, "object");
    try {
      Document doc = signatureDOMElem_.getOwnerDocument();
      signatureDOMElem_.appendChild(object.containerDOMElem_);
      object.addedToSignature_ = true;
      if (object.id_ != null && object.id_.length() > 0) {
        DOMUtils.registerID(doc, object.containerDOMElem_, object.id_);
      }
      if (object.containedElemsWithID_ != null) {
        for (Iterator it = object.containedElemsWithID_.iterator(); it.hasNext();) {
          Element withId = (Element) it.next();
          DOMUtils.registerID(doc, withId,
              withId.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id"));
        }
      }
    } catch (Exception e) {
      throw new SignerException("Signature.03", e);
    }
  }

  /**
   * Writes the KeyInfo of the key manager, digests the references of the manifests and of the
   * SignedInfo, then signs the canonical SignedInfo and writes the SignatureValue.
   */
  public void sign() throws SignatureHandlerException {
    try {
      Document doc = signatureDOMElem_.getOwnerDocument();
      if (signerKeyManager_ != null && keyInfoElem_ == null) {
        Element keyInfo = signerKeyManager_.getKeyInfo();
        if (keyInfo != null) {
          keyInfoElem_ = (keyInfo.getOwnerDocument() == doc) ? keyInfo : (Element) doc.importNode(keyInfo, true);
          signatureDOMElem_.insertBefore(keyInfoElem_, signatureValueElem_.getNextSibling());
        }
      }
      distributeNSDeclarations();
      try {
        for (Iterator it = manifests_.iterator(); it.hasNext();) {
          ((Manifest2) it.next()).digest();
        }
        for (Iterator it = signedInfo_.getReferences().iterator(); it.hasNext();) {
          ((Reference) it.next()).digest();
        }
        SignatureAlgorithm algorithm = signedInfo_.getSignatureAlgorithm();
        algorithm.setInput(signedInfo_.canonicalize());
        byte[] value = Utils.readFromInputStream(algorithm.sign());
        while (signatureValueElem_.getFirstChild() != null) {
          signatureValueElem_.removeChild(signatureValueElem_.getFirstChild());
        }
        signatureValueElem_.appendChild(doc.createTextNode(
            new String(Utils.base64Encode(value), StandardCharsets.US_ASCII)));
        XMLCounter.getInstance().trigger(XMLCounter.XML_SIGNING);
      } finally {
        signHandler_.withdrawDistributedNSDeclarations();
      }
    } catch (SignatureHandlerException e) {
      throw e;
    } catch (Exception e) {
      throw new SignerException("Signature.04", e);
    }
  }

  public boolean verify() throws SignatureHandlerException {
    try {
      SignatureAlgorithm algorithm = signedInfo_.getSignatureAlgorithm();
      if (algorithm.verifierKeyUnknown()) {
        if (verifierKeyManager_ == null) {
          throw new VerifierException("Signature.05");
        }
        algorithm.setVerifierKey(verifierKeyManager_.getVerifierKey());
      }
      distributeNSDeclarations();
      try {
        boolean valid = true;
        for (Iterator it = signedInfo_.getReferences().iterator(); it.hasNext();) {
          valid &= ((Reference) it.next()).verify();
        }
        algorithm.setInput(signedInfo_.canonicalize());
        XMLCounter.getInstance().trigger(XMLCounter.XML_VERIFICATION);
        return algorithm.verify(new ByteArrayInputStream(signatureValue_)) && valid;
      } finally {
        signHandler_.withdrawDistributedNSDeclarations();
      }
    } catch (SignatureHandlerException e) {
      throw e;
    } catch (Exception e) {
      throw new VerifierException("Signature.06", e);
    }
  }

  /**
   * Copies the in-scope namespace declarations onto every element of the document, so that the
   * xmlns attributes are the namespace nodes that canonicalization reads; the handler withdraws
   * them afterwards.
   */
  protected void distributeNSDeclarations() {
    List added = Transform.distributeNSDeclarations(
        signatureDOMElem_.getOwnerDocument().getDocumentElement(), true);
    if (signHandler_.addedNSDecls_ == null) {
      signHandler_.addedNSDecls_ = added;
    } else {
      signHandler_.addedNSDecls_.addAll(added);
    }
  }
}
