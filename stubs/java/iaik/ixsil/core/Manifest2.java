// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A Manifest element: a list of references that the signer digests; placed in an Object.
 */
public class Manifest2 implements SignerManifest {

  protected Element manifestDOMElem_;

  /** The reference elements of this manifest that carry an Id attribute. */
  protected Set referenceElemsWithID_ = new HashSet();

  /** The Id attribute, null if unset. */
  protected String idAttr_;

  /** True once the manifest was put into an Object. */
  protected boolean addedToContainer_;

  protected SignatureHandlerBase signHandler_;
  protected List references_ = new ArrayList();

  protected Manifest2(Element manifestElem, SignatureHandlerBase signHandler) throws ManifestException {
    Utils.checkArgForNull(manifestElem, "manifestElem");
    manifestDOMElem_ = manifestElem;
    signHandler_ = signHandler;
  }

  public SignerReference createReference() throws ReferenceException {
    Element refElem = manifestDOMElem_.getOwnerDocument().createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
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
    if (addedToContainer_) {
      return;
    }
    manifestDOMElem_.appendChild(((Reference) reference).getDOMElement());
    references_.add(reference);
  }

  public void setId(String id) {
    if (addedToContainer_) {
      return;
    }
    idAttr_ = id;
    DOMUtils.setAttribute(manifestDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
  }

  public String getId() {
    return idAttr_;
  }

  /** Computes and writes the digest values of the references. */
  protected void digest() throws ReferenceException {
    for (Iterator it = references_.iterator(); it.hasNext();) {
      ((Reference) it.next()).digest();
    }
  }
}
