// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.keyinfo.SignerKeyManager;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * The Signature element as the signer builds it.
 */
public interface SignerSignature {

  public SignerSignedInfo getSignerSignedInfo();

  /** Sets the key manager whose KeyInfo goes into the signature, may be null. */
  public void setSignerKeyManager(SignerKeyManager keyManager);

  public void setId(String id);

  public Object createObject(String data);

  public Object createObject(Element data);

  public Object createObject(DocumentFragment data);

  public Object createObject(SignatureProperties signatureProperties);

  public Object createObject(SignerManifest manifest);

  /** Adds an Object element to the signature. */
  public void addObject(Object object) throws SignatureHandlerException;

  /** Digests the references, then computes the SignatureValue over the SignedInfo. */
  public void sign() throws SignatureHandlerException;
}
