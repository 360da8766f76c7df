// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SignedInfo element: canonicalization method, signature method and references.
 */
public class SignedInfo implements SignerSignedInfo, VerifierSignedInfo {

  protected static final String DSIG_ = "http://www.w3.org/2000/09/xmldsig#";

  protected Element signedInfoDOMElem_;
  protected SignatureHandlerBase signHandler_;
  protected CanonicalizationAlgorithm c14nAlgorithm_;
  protected Element c14nElem_;
  protected SignatureAlgorithm signatureAlgorithm_;
  protected Element signatureMethodElem_;
  protected List references_ = new ArrayList();

  /** Wraps a SignedInfo element: for signing a new, empty one; for verifying one to read. */
  protected SignedInfo(Element signedInfoElem, SignatureHandlerBase signHandler)
      throws SignatureHandlerException {
    signedInfoDOMElem_ = signedInfoElem;
    signHandler_ = signHandler;
    if (signHandler.useCase_) {
      return;
    }
    try {
      AlgorithmFactory factory = AlgorithmFactory.createFactory();
      c14nElem_ = DOMUtils.getChildElementByTagNameNS(signedInfoElem, DSIG_, "CanonicalizationMethod", 1);
      signatureMethodElem_ = DOMUtils.getChildElementByTagNameNS(signedInfoElem, DSIG_, "SignatureMethod", 1);
      if (c14nElem_ == null || signatureMethodElem_ == null) {
        throw new SignatureHandlerException("SignedInfo.01");
      }
      c14nAlgorithm_ = factory.createCanonicalizationAlgorithm(new URI(algorithm(c14nElem_)));
      c14nAlgorithm_.setParameters(c14nElem_);
      signatureAlgorithm_ = factory.createSignatureAlgorithm(new URI(algorithm(signatureMethodElem_)));
      signatureAlgorithm_.setParameters(signatureMethodElem_);
      for (int i = 1; ; i++) {
        Element refElem = DOMUtils.getChildElementByTagNameNS(signedInfoElem, DSIG_, "Reference", i);
        if (refElem == null) {
          break;
        }
        references_.add(new Reference(refElem, signHandler));
      }
    } catch (SignatureHandlerException e) {
      throw e;
    } catch (Exception e) {
      throw new SignatureHandlerException("SignedInfo.02", e);
    }
  }

  private static String algorithm(Element methodElem) {
    return methodElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm");
  }

  public void setCanonicalizationAlgorithm(CanonicalizationAlgorithm algorithm)
      throws AlgorithmException {
    Utils.checkArgForNull(algorithm, "algorithm");
    Element elem = algorithm.toElement(signedInfoDOMElem_.getOwnerDocument());
    removeMethodElements();
    c14nElem_ = elem;
    c14nAlgorithm_ = algorithm;
    insertMethodElements();
  }

  public void setSignatureAlgorithm(SignatureAlgorithm algorithm) throws AlgorithmException {
    Utils.checkArgForNull(algorithm, "algorithm");
    Element elem = algorithm.toElement(signedInfoDOMElem_.getOwnerDocument());
    removeMethodElements();
    signatureMethodElem_ = elem;
    signatureAlgorithm_ = algorithm;
    insertMethodElements();
  }

  private void removeMethodElements() {
    if (c14nElem_ != null && c14nElem_.getParentNode() == signedInfoDOMElem_) {
      signedInfoDOMElem_.removeChild(c14nElem_);
    }
    if (signatureMethodElem_ != null && signatureMethodElem_.getParentNode() == signedInfoDOMElem_) {
      signedInfoDOMElem_.removeChild(signatureMethodElem_);
    }
  }

  /** CanonicalizationMethod and SignatureMethod precede the references. */
  private void insertMethodElements() {
    Node first = signedInfoDOMElem_.getFirstChild();
    if (c14nElem_ != null) {
      signedInfoDOMElem_.insertBefore(c14nElem_, first);
    }
    if (signatureMethodElem_ != null) {
      signedInfoDOMElem_.insertBefore(signatureMethodElem_, first);
    }
  }

  public SignerReference createReference() throws ReferenceException {
    Element refElem = signedInfoDOMElem_.getOwnerDocument().createElementNS(DSIG_,
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Reference");
    try {
      return new Reference(refElem, signHandler_);
    } catch (ReferenceException e) {
      throw e;
    } catch (Exception e) {
      throw new ReferenceException("Reference.02", e);
    }
  }

  public void addReference(SignerReference reference) {
    Utils.checkArgForNull(reference, "reference");
    signedInfoDOMElem_.appendChild(((Reference) reference).getDOMElement());
    references_.add(reference);
  }

  public CanonicalizationAlgorithm getCanonicalizationAlgorithm() {
    return c14nAlgorithm_;
  }

  public SignatureAlgorithm getSignatureAlgorithm() {
    return signatureAlgorithm_;
  }

  public VerifierReference[] getVerifierReferences() {
    return (VerifierReference[]) references_.toArray(new VerifierReference[references_.size()]);
  }

  /** @return the references, digested in this order */
  protected List getReferences() {
    return references_;
  }

  /**
   * @return the SignedInfo element canonicalized with the canonicalization method; the in-scope
   *         namespace declarations must have been distributed in the document
   */
  protected InputStream canonicalize() throws SignatureHandlerException {
    if (c14nAlgorithm_ == null || signatureAlgorithm_ == null) {
      throw new SignatureHandlerException("SignedInfo.01");
    }
    try {
      XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
      xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", signedInfoDOMElem_, null, null);
      c14nAlgorithm_.setInput(xPathUtils.selectNodeSet(signedInfoDOMElem_));
      return c14nAlgorithm_.canonicalize();
    } catch (Exception e) {
      throw new SignatureHandlerException("SignedInfo.03", e);
    }
  }
}
