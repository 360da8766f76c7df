// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Reference element: the URI of a data object, its transforms, digest method and digest value.
 */
public class Reference extends TransformInstruction implements SignerReference, VerifierReference {

  protected static final String DSIG_ = "http://www.w3.org/2000/09/xmldsig#";

  protected DigestAlgorithm digestAlgorithm_;
  protected Element digestMethodElem_;
  protected Element digestValueElem_;

  /** The digest value read from a signature being verified. */
  protected byte[] digestValue_;

  /**
   * Wraps a Reference element: for signing a new, empty one; for verifying one to read.
   */
  protected Reference(Element refElem, SignatureHandlerBase signHandler)
      throws TransformInstructionException {
    super(refElem, signHandler);
    digestMethodElem_ = DOMUtils.getChildElementByTagNameNS(refElem, DSIG_, "DigestMethod", 1);
    digestValueElem_ = DOMUtils.getChildElementByTagNameNS(refElem, DSIG_, "DigestValue", 1);
    if (signHandler.useCase_) {
      if (digestValueElem_ == null) {
        digestValueElem_ = refElem.getOwnerDocument().createElementNS(DSIG_,
            IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "DigestValue");
        refElem.appendChild(digestValueElem_);
      }
      return;
    }
    try {
      if (digestMethodElem_ == null || digestValueElem_ == null) {
        throw new ReferenceException("Reference.01");
      }
      digestAlgorithm_ = algorithmFactory_.createDigestAlgorithm(new URI(digestMethodElem_
          .getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm")));
      digestAlgorithm_.setParameters(digestMethodElem_);
      String text = DOMUtils.getCharacterData(digestValueElem_);
      digestValue_ = Utils.base64Decode((text == null ? "" : text).getBytes(StandardCharsets.US_ASCII));
    } catch (ReferenceException e) {
      throw e;
    } catch (Exception e) {
      throw new ReferenceException("Reference.02", e);
    }
  }

  /** Sets the digest algorithm and writes its DigestMethod element. */
  public void setDigestAlgorithm(DigestAlgorithm algorithm) throws ReferenceException {
    Utils.checkArgForNull(algorithm, "algorithm");
    try {
      Element method = algorithm.toElement(transInstrDOMElem_.getOwnerDocument());
      if (digestMethodElem_ != null) {
        transInstrDOMElem_.replaceChild(method, digestMethodElem_);
      } else {
        transInstrDOMElem_.insertBefore(method, digestValueElem_);
      }
      digestMethodElem_ = method;
      digestAlgorithm_ = algorithm;
    } catch (Exception e) {
      throw new ReferenceException("Reference.03", e);
    }
  }

  public DigestAlgorithm getDigestAlgorithm() {
    return digestAlgorithm_;
  }

  /** @return the digest of the referenced data after all transforms */
  protected byte[] computeDigest() throws ReferenceException {
    if (digestAlgorithm_ == null) {
      throw new ReferenceException("Reference.04");
    }
    try {
      InputStream data = (InputStream) internalProcessTransforms(getTransformsNumber(), true, true);
      digestAlgorithm_.setInput(data);
      return Utils.readFromInputStream(digestAlgorithm_.digest());
    } catch (Exception e) {
      throw new ReferenceException("Reference.05", new java.lang.Object[] {getURI()}, e);
    }
  }

  /** Computes the digest and writes it as DigestValue. */
  protected void digest() throws ReferenceException {
    byte[] value = computeDigest();
    try {
      while (digestValueElem_.getFirstChild() != null) {
        digestValueElem_.removeChild(digestValueElem_.getFirstChild());
      }
      Document doc = transInstrDOMElem_.getOwnerDocument();
      digestValueElem_.appendChild(doc.createTextNode(
          new String(Utils.base64Encode(value), StandardCharsets.US_ASCII)));
    } catch (Exception e) {
      throw new ReferenceException("Reference.05", new java.lang.Object[] {getURI()}, e);
    }
  }

  public boolean verify() throws ReferenceException {
    return MessageDigest.isEqual(computeDigest(), digestValue_);
  }
}
