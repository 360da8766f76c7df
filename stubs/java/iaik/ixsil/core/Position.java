// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.util.Utils;

/**
 * Where a Signer inserts the Signature element: the container element selected by an XPath
 * expression and the offset among the container's child nodes.
 */
public class Position {

  /** The XPath expression that selects exactly one container element. */
  protected String containerXPathExpr_;

  /** Prefix and namespace URI pairs for the expression ("ds http://..."), may be null. */
  protected String containerXPathPrefixes_;

  /** The index of the child node the Signature element is inserted before. */
  protected int containerOffset_;

  public Position(String containerXPathExpr, String containerXPathPrefixes, int containerOffset) {
    Utils.checkArgForNull(containerXPathExpr, "containerXPathExpr");
    containerXPathExpr_ = containerXPathExpr;
    containerXPathPrefixes_ = containerXPathPrefixes;
    containerOffset_ = containerOffset;
  }
}
