// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * A SignatureProperty element: content about the signature named by its Target attribute. A
 * property without target cannot be added to a SignatureProperties container.
 */
public class SignatureProperty extends Container {

  /** The Target attribute, null if unset. */
  protected String target_;

  /** The Id attribute, null if unset. */
  protected String id_;

  /** True while the property belongs to a SignatureProperties container. */
  protected boolean addedToContainer_;

  /** Reads an existing SignatureProperty element. */
  protected SignatureProperty(Element elem, Document owningDoc) {
    super(elem, owningDoc);
    target_ = attribute("Target");
    id_ = attribute("Id");
  }

  protected SignatureProperty(Document owningDoc, Element content) {
    super(owningDoc, "SignatureProperty", content);
  }

  protected SignatureProperty(Document owningDoc, DocumentFragment content) {
    super(owningDoc, "SignatureProperty", content);
  }

  protected SignatureProperty(Document owningDoc, String content) {
    super(owningDoc, "SignatureProperty", content);
  }

  private String attribute(String name) {
    String value = containerDOMElem_.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, name);
    return "".equals(value) ? null : value;
  }

  /** Sets the Target attribute (the signature the property is about); not once added. */
  public void setTarget(URI target) {
    if (addedToContainer_) {
      return;
    }
    target_ = (target == null) ? null : target.toString();
    DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Target", target_);
  }

  public String getTarget() {
    return target_;
  }

  /** Sets the Id attribute; not once added. */
  public void setId(String id) {
    if (addedToContainer_) {
      return;
    }
    id_ = id;
    DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
  }

  public String getId() {
    return id_;
  }
}
