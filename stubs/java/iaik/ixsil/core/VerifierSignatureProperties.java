// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import org.w3c.dom.Element;

/**
 * A SignatureProperties element as the verifier reads it.
 */
public interface VerifierSignatureProperties {

  public SignatureProperty[] getSignatureProperties();

  public String getId();

  public Element toElement();
}
