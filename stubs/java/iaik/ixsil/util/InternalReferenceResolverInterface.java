// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Dereferences a same-document URI ("" or "#...") to a node-set.
 */
public interface InternalReferenceResolverInterface {

  /**
   * @param uri the same-document URI
   * @param xmlDocumentOM the document the URI refers into
   * @param hereResult the nodes that the XPath function here() returns, may be null
   * @return the node-set the URI denotes
   */
  public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult)
      throws InternalReferenceResolverException;
}
