// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A transform of the XML signature. Its input is either a node-set or an octet stream, its
 * output one of both.
 */
public abstract class Transform extends Algorithm {

  private static final String XMLNS_URI_ = "http://www.w3.org/2000/xmlns/";

  /** The input node-set, or null if the input is an octet stream. */
  protected NodeList inputNodeSet_;

  /** The input octet stream, or null if the input is a node-set. */
  protected InputStream inputOctetStream_;

  /** The base URI of the input, may be null. */
  protected URI inputURI_;

  public void setInput(NodeList input, URI baseURI) {
    inputNodeSet_ = input;
    inputOctetStream_ = null;
    inputURI_ = baseURI;
  }

  public void setInput(InputStream input, URI baseURI) {
    inputOctetStream_ = input;
    inputNodeSet_ = null;
    inputURI_ = baseURI;
  }

  /** @return the result, a NodeList or an InputStream */
  public abstract Object transform() throws AlgorithmException;

  /**
   * Copies the namespace declarations in scope of every element of the subtree of elem onto that
   * element, unless it declares the prefix itself. Afterwards the xmlns attributes of each element
   * are its XPath namespace nodes, which is what node-set canonicalization reads.
   *
   * @param elem the root of the subtree
   * @param recordAdded true to return the added attributes, for
   *        {@link #withdrawDistributedNSDeclarations(Element, List)}
   * @return the added attributes, or null if recordAdded is false
   */
  public static List distributeNSDeclarations(Element elem, boolean recordAdded) {
    Map inScope = new HashMap();
    List ancestors = new ArrayList();
    for (Node p = elem.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE;
        p = p.getParentNode()) {
      ancestors.add(0, p);
    }
    for (Iterator it = ancestors.iterator(); it.hasNext();) {
      collectDeclarations((Element) it.next(), inScope);
    }
    List added = new ArrayList();
    distribute(elem, inScope, added);
    return recordAdded ? added : null;
  }

  private static void collectDeclarations(Element e, Map declarations) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      String name = a.getNodeName();
      if ("xmlns".equals(name) || name.startsWith("xmlns:")) {
        declarations.put(name, a.getValue());
      }
    }
  }

  private static void distribute(Element e, Map inherited, List added) {
    for (Iterator it = inherited.entrySet().iterator(); it.hasNext();) {
      Map.Entry decl = (Map.Entry) it.next();
      String name = (String) decl.getKey();
      if (e.getAttributeNode(name) == null) {
        e.setAttributeNS(XMLNS_URI_, name, (String) decl.getValue());
        added.add(e.getAttributeNode(name));
      }
    }
    Map own = new HashMap(inherited);
    collectDeclarations(e, own);
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.ELEMENT_NODE) {
        distribute((Element) c, own, added);
      }
    }
  }

  /**
   * Removes the declarations that {@link #distributeNSDeclarations(Element, boolean)} added.
   *
   * @param elem the root of the subtree the declarations were added to
   * @param addedNSDecls the added attributes
   */
  public static void withdrawDistributedNSDeclarations(Element elem, List addedNSDecls) {
    for (Iterator it = addedNSDecls.iterator(); it.hasNext();) {
      Attr a = (Attr) it.next();
      Element owner = a.getOwnerElement();
      if (owner != null) {
        owner.removeAttributeNode(a);
      }
    }
  }
}
