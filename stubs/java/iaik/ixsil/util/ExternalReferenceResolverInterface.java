// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.io.InputStream;

/**
 * Dereferences a URI that points outside the signature document.
 */
public interface ExternalReferenceResolverInterface {

  /** @return the octets the URI denotes */
  public InputStream resolve(URI uri) throws ExternalReferenceResolverException;
}
