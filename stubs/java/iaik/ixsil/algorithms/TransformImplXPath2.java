// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML-Signature XPath Filter 2.0 (http://www.w3.org/2002/06/xmldsig-filter2). Each filter's
 * XPath selects nodes of the input document; their subtrees are intersected with, subtracted from
 * or united with the filter node-set, which starts as the whole document. The output is the input
 * node-set intersected with the resulting filter node-set.
 */
public class TransformImplXPath2 extends Transform {

  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2002/06/xmldsig-filter2";

  /** Filter types, in the order of their names in FILTER_NAMES_. */
  public static final int INTERSECT_ = 0;
  public static final int SUBTRACT_ = 1;
  public static final int UNION_ = 2;

  protected static final String[] FILTER_NAMES_ = {"intersect", "subtract", "union"};

  protected static final String XPATH_TAG_ = "XPath";
  protected static final String FILTER_ATTR_ = "Filter";
  protected static final String NAMESPACE_PREFIX_XPATH2_ = "dsig-xpath";

  /** One XPath parameter: expression, filter type and its element (set by toElement/setParameters). */
  protected static class XPathFilter {
    String xPath_;
    int filterType_;
    Map namespaceDecls_;
    Element element_;
  }

  protected List filters_ = new ArrayList();

  public TransformImplXPath2() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  /**
   * Appends a filter.
   *
   * @param xPath the XPath expression
   * @param filterType INTERSECT_, SUBTRACT_ or UNION_
   * @param namespaceDecls prefix (String) to namespace URI (URI) for the prefixes of the
   *        expression, may be null
   */
  public void addXPathFilter(String xPath, int filterType, Map namespaceDecls) {
    Utils.checkArgForNull(xPath, "xPath");
    Utils.checkArgForCondition("filterType", filterType < INTERSECT_ || filterType > UNION_);
    XPathFilter f = new XPathFilter();
    f.xPath_ = xPath;
    f.filterType_ = filterType;
    f.namespaceDecls_ = namespaceDecls;
    filters_.add(f);
  }

  @Override
  public void setParameters(Element transformElement) throws AlgorithmException {
    Utils.checkArgForNull(transformElement, "transformElement");
    filters_ = new ArrayList();
    for (int i = 1; ; i++) {
      Element x = DOMUtils.getChildElementByTagNameNS(transformElement, DEFAULT_ALGORITHM_URI_,
          XPATH_TAG_, i);
      if (x == null) {
        break;
      }
      XPathFilter f = new XPathFilter();
      f.filterType_ = -1;
      String filter = x.getAttributeNS(null, FILTER_ATTR_);
      for (int t = 0; t < FILTER_NAMES_.length; t++) {
        if (FILTER_NAMES_[t].equals(filter)) {
          f.filterType_ = t;
        }
      }
      String text = DOMUtils.getCharacterData(x);
      if (f.filterType_ < 0 || text == null) {
        throw new AlgorithmException("Algorithm.52", new Object[] {filter});
      }
      f.xPath_ = text.trim();
      f.element_ = x;
      filters_.add(f);
    }
    if (filters_.isEmpty()) {
      throw new AlgorithmException("Algorithm.24");
    }
  }

  @Override
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    if (filters_.isEmpty()) {
      throw new AlgorithmException("Algorithm.23");
    }
    Element transformElem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Transform");
    transformElem.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm",
        uri_.toString());
    for (Iterator it = filters_.iterator(); it.hasNext();) {
      XPathFilter f = (XPathFilter) it.next();
      Element x = signatureDOMDoc.createElementNS(DEFAULT_ALGORITHM_URI_,
          NAMESPACE_PREFIX_XPATH2_ + ":" + XPATH_TAG_);
      x.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + NAMESPACE_PREFIX_XPATH2_,
          DEFAULT_ALGORITHM_URI_);
      if (f.namespaceDecls_ != null) {
        for (Iterator ns = f.namespaceDecls_.entrySet().iterator(); ns.hasNext();) {
          Map.Entry decl = (Map.Entry) ns.next();
          x.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + decl.getKey(),
              decl.getValue().toString());
        }
      }
      x.setAttributeNS(null, FILTER_ATTR_, FILTER_NAMES_[f.filterType_]);
      x.appendChild(signatureDOMDoc.createTextNode(f.xPath_));
      transformElem.appendChild(x);
      f.element_ = x;
    }
    return transformElem;
  }

  @Override
  public Object transform() throws AlgorithmException {
    if (inputNodeSet_ == null && inputOctetStream_ == null) {
      throw new AlgorithmException("Algorithm.27", new Object[] {"XPath Filter 2.0"});
    }
    if (inputNodeSet_ == null) {
      try {
        Document inputDoc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_,
            1, null, null);
        Transform.distributeNSDeclarations(inputDoc.getDocumentElement(), false);
        XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
        xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", inputDoc, null, null);
        inputNodeSet_ = xPathUtils.selectNodeSet(inputDoc);
      } catch (Exception e) {
        throw new AlgorithmException("Algorithm.33", e);
      }
    }
    Document doc = null;
    for (int i = 0; i < inputNodeSet_.getLength() && doc == null; i++) {
      Node n = inputNodeSet_.item(i);
      doc = (n.getNodeType() == Node.DOCUMENT_NODE) ? (Document) n : n.getOwnerDocument();
    }
    if (doc == null) {
      return inputNodeSet_;
    }
    try {
      // the filter node-set starts as the whole document; null stands for it
      Set filterSet = null;
      for (Iterator it = filters_.iterator(); it.hasNext();) {
        XPathFilter f = (XPathFilter) it.next();
        Set selected = subtrees(select(f, doc));
        if (f.filterType_ == UNION_) {
          if (filterSet != null) {
            filterSet.addAll(selected);
          }
        } else if (f.filterType_ == INTERSECT_) {
          if (filterSet == null) {
            filterSet = selected;
          } else {
            filterSet.retainAll(selected);
          }
        } else {
          if (filterSet == null) {
            filterSet = subtrees(java.util.Collections.singletonList(doc));
          }
          filterSet.removeAll(selected);
        }
      }
      List result = new ArrayList();
      for (int i = 0; i < inputNodeSet_.getLength(); i++) {
        Node n = inputNodeSet_.item(i);
        if (filterSet == null || contains(filterSet, n)) {
          result.add(n);
        }
      }
      return DOMUtils.listToNodeList(result);
    } catch (Exception e) {
      throw new AlgorithmException("Algorithm.28", e);
    }
  }

  private NodeList select(XPathFilter f, Document doc) throws Exception {
    StringBuilder prefixes = new StringBuilder();
    if (f.namespaceDecls_ != null) {
      for (Iterator ns = f.namespaceDecls_.entrySet().iterator(); ns.hasNext();) {
        Map.Entry decl = (Map.Entry) ns.next();
        prefixes.append(decl.getKey()).append(' ').append(decl.getValue()).append(' ');
      }
    }
    List here = new ArrayList();
    if (f.element_ != null) {
      here.add(f.element_);
    }
    XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
    xPathUtils.setupContext(f.xPath_, f.element_ != null ? f.element_ : doc.getDocumentElement(),
        prefixes.length() > 0 ? prefixes.toString() : null, DOMUtils.listToNodeList(here));
    return xPathUtils.selectNodeSet(doc);
  }

  /** @return the nodes with their descendants, attributes and namespace declarations */
  private static Set subtrees(Object nodes) {
    Set set = Collections.newSetFromMap(new IdentityHashMap());
    if (nodes instanceof NodeList) {
      NodeList list = (NodeList) nodes;
      for (int i = 0; i < list.getLength(); i++) {
        addSubtree(list.item(i), set);
      }
    } else {
      for (Iterator it = ((List) nodes).iterator(); it.hasNext();) {
        addSubtree((Node) it.next(), set);
      }
    }
    return set;
  }

  private static void addSubtree(Node n, Set set) {
    if (!set.add(n)) {
      return;
    }
    if (n.getNodeType() == Node.ELEMENT_NODE) {
      NamedNodeMap attrs = n.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        set.add(attrs.item(i));
      }
    }
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      addSubtree(c, set);
    }
  }

  /** Namespace nodes that are no DOM attributes (such as xml's) go with their element. */
  private static boolean contains(Set set, Node n) {
    if (set.contains(n)) {
      return true;
    }
    return n.getNodeType() == Node.ATTRIBUTE_NODE && ((Attr) n).getOwnerElement() != null
        && set.contains(((Attr) n).getOwnerElement()) && !hasAttributeNode((Attr) n);
  }

  private static boolean hasAttributeNode(Attr a) {
    NamedNodeMap attrs = a.getOwnerElement().getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      if (attrs.item(i) == a) {
        return true;
      }
    }
    return false;
  }
}
