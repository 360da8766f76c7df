// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * A SignatureProperties element as the signer builds it.
 */
public interface SignerSignatureProperties {

  public SignatureProperty createSignatureProperty(Element elem);

  public SignatureProperty createSignatureProperty(DocumentFragment docFrag);

  public SignatureProperty createSignatureProperty(String target);

  public SignatureProperty addSignatureProperty(SignatureProperty signatureProperty);

  public SignatureProperty removeSignatureProperty(SignatureProperty signatureProperty);

  public SignatureProperty[] getSignatureProperties();

  public String getId();

  public void setId(String id);

  public Element toElement();
}
