// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

/**
 * The settings used to dereference the URI of a reference: the base URI and the resolvers for
 * same-document and external URIs.
 */
public class URIResolverParameters {

  /** The absolute URI relative references are resolved against. */
  protected URI baseURI_;

  /** Resolves "" and "#..." references. */
  protected InternalReferenceResolverInterface internalRefResolver_;

  /** Resolves references to other resources. */
  protected ExternalReferenceResolverInterface externalRefResolver_;

  public URIResolverParameters(URI baseURI) {
    Utils.checkArgForNull(baseURI, "baseURI");
    baseURI_ = baseURI;
  }
}
