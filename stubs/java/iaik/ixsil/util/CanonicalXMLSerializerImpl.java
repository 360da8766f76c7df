// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.CanonicalXMLSerializerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Canonical XML 1.0 (W3C REC-xml-c14n-20010315) and Exclusive XML Canonicalization 1.0
 * (W3C REC-xml-exc-c14n-20020718) of an XPath node-set given as DOM nodes. Namespace nodes are
 * the xmlns attributes of each element, so callers distribute the in-scope namespace declarations
 * to every element before they select the node-set (see Transform.distributeNSDeclarations).
 * The document of the nodes is walked in document order and the nodes of the set are written.
 */
public class CanonicalXMLSerializerImpl implements ExclusiveCanonicalXMLSerializerInterface {

  private static final String XMLNS_URI_ = "http://www.w3.org/2000/xmlns/";
  private static final String XML_URI_ = "http://www.w3.org/XML/1998/namespace";

  protected Set nodeSet_;
  protected Node anyNode_;
  protected boolean omitComments_;
  protected boolean exclusive_;
  protected Set inclusivePrefixes_;

  protected CanonicalXMLSerializerImpl(NodeList nodeSet, boolean exclusive,
      String inclusiveNamespacePrefixes, boolean omitComments) {
    Utils.checkArgForNull(nodeSet, "nodeSet");
    nodeSet_ = Collections.newSetFromMap(new IdentityHashMap());
    for (int i = 0; i < nodeSet.getLength(); i++) {
      Node n = nodeSet.item(i);
      if (anyNode_ == null) {
        anyNode_ = n;
      }
      nodeSet_.add(n);
    }
    exclusive_ = exclusive;
    omitComments_ = omitComments;
    inclusivePrefixes_ = new HashSet();
    if (inclusiveNamespacePrefixes != null) {
      StringTokenizer st = new StringTokenizer(inclusiveNamespacePrefixes);
      while (st.hasMoreTokens()) {
        String p = st.nextToken();
        inclusivePrefixes_.add("#default".equals(p) ? "" : p);
      }
    }
  }

  /**
   * @param nodeSet the node-set to canonicalize
   * @param omitComments true to leave comments out
   * @return a Canonical XML 1.0 serializer for the node-set
   */
  public static CanonicalXMLSerializerInterface getCanonicalXMLSerializer(NodeList nodeSet,
      boolean omitComments) {
    return new CanonicalXMLSerializerImpl(nodeSet, false, null, omitComments);
  }

  /**
   * @param nodeSet the node-set to canonicalize
   * @param inclusiveNamespacePrefixes the InclusiveNamespaces PrefixList ("#default" for the
   *        default namespace), may be null
   * @param omitComments true to leave comments out
   * @return an Exclusive XML Canonicalization serializer for the node-set
   */
  public static ExclusiveCanonicalXMLSerializerInterface getExclusiveCanonicalXMLSerializer(
      NodeList nodeSet, String inclusiveNamespacePrefixes, boolean omitComments) {
    return new CanonicalXMLSerializerImpl(nodeSet, true, inclusiveNamespacePrefixes, omitComments);
  }

  public InputStream serialize() throws CanonicalXMLSerializerException {
    try {
      StringBuilder out = new StringBuilder();
      if (anyNode_ != null) {
        Document doc = (anyNode_.getNodeType() == Node.DOCUMENT_NODE) ? (Document) anyNode_
            : anyNode_.getOwnerDocument();
        boolean afterDocElem = false;
        for (Node c = doc.getFirstChild(); c != null; c = c.getNextSibling()) {
          short type = c.getNodeType();
          if (type == Node.ELEMENT_NODE) {
            element((Element) c, new HashMap(), out);
            afterDocElem = true;
          } else if ((type == Node.COMMENT_NODE || type == Node.PROCESSING_INSTRUCTION_NODE)
              && visible(c)) {
            if (afterDocElem) {
              out.append('\n');
            }
            leaf(c, out);
            if (!afterDocElem) {
              out.append('\n');
            }
          }
        }
      }
      return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      throw new CanonicalXMLSerializerException("CanonicalXMLSerializer.01", e);
    }
  }

  private boolean visible(Node n) {
    if (n.getNodeType() == Node.COMMENT_NODE && omitComments_) {
      return false;
    }
    return nodeSet_.contains(n);
  }

  private static boolean isText(Node n) {
    return n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE;
  }

  /**
   * Writes an element and its content. ctx holds the namespace context of the nearest output
   * ancestor: its namespace nodes (inclusive) or the namespaces rendered so far (exclusive).
   */
  private void element(Element e, Map ctx, StringBuilder out) {
    boolean visible = nodeSet_.contains(e);
    Map childCtx = ctx;
    if (visible) {
      out.append('<').append(e.getNodeName());
      childCtx = exclusive_ ? exclusiveNamespaces(e, ctx, out) : namespaces(e, ctx, out);
      attributes(e, out);
      out.append('>');
    }
    children(e, childCtx, out);
    if (visible) {
      out.append("</").append(e.getNodeName()).append('>');
    }
  }

  private void children(Node parent, Map ctx, StringBuilder out) {
    Node c = parent.getFirstChild();
    while (c != null) {
      if (isText(c)) {
        // adjacent text nodes form one XPath text node; it is written if any part is in the set
        boolean show = false;
        for (Node t = c; t != null && isText(t); t = t.getNextSibling()) {
          show |= nodeSet_.contains(t);
        }
        for (; c != null && isText(c); c = c.getNextSibling()) {
          if (show) {
            escape(c.getNodeValue(), out, false);
          }
        }
        continue;
      }
      switch (c.getNodeType()) {
        case Node.ELEMENT_NODE:
          element((Element) c, ctx, out);
          break;
        case Node.ENTITY_REFERENCE_NODE:
          children(c, ctx, out);
          break;
        case Node.COMMENT_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
          if (visible(c)) {
            leaf(c, out);
          }
          break;
        default:
          break;
      }
      c = c.getNextSibling();
    }
  }

  private void leaf(Node n, StringBuilder out) {
    if (n.getNodeType() == Node.COMMENT_NODE) {
      out.append("<!--").append(n.getNodeValue()).append("-->");
    } else {
      ProcessingInstruction pi = (ProcessingInstruction) n;
      out.append("<?").append(pi.getTarget());
      String data = pi.getData();
      if (data != null && data.length() > 0) {
        out.append(' ').append(data);
      }
      out.append("?>");
    }
  }

  /** @return the namespace nodes of e in the node-set as prefix ("" for default) to URI */
  private Map namespaceNodes(Element e) {
    Map result = new TreeMap();
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      String prefix = namespacePrefix(a);
      if (prefix != null && !"xml".equals(prefix) && nodeSet_.contains(a)) {
        String value = a.getValue();
        // xmlns="" declares no default namespace node
        if (!(prefix.length() == 0 && value.length() == 0)) {
          result.put(prefix, value);
        }
      }
    }
    return result;
  }

  /** @return the declared prefix of a namespace declaration ("" for xmlns), or null */
  private static String namespacePrefix(Attr a) {
    String name = a.getNodeName();
    if ("xmlns".equals(name)) {
      return "";
    }
    if (name.startsWith("xmlns:")) {
      return name.substring(6);
    }
    return null;
  }

  private Map namespaces(Element e, Map ctx, StringBuilder out) {
    Map own = namespaceNodes(e);
    if (!own.containsKey("")) {
      String outerDefault = (String) ctx.get("");
      if (outerDefault != null && outerDefault.length() > 0) {
        out.append(" xmlns=\"\"");
      }
    }
    for (java.util.Iterator it = own.entrySet().iterator(); it.hasNext();) {
      Map.Entry ns = (Map.Entry) it.next();
      if (!ns.getValue().equals(ctx.get(ns.getKey()))) {
        namespace((String) ns.getKey(), (String) ns.getValue(), out);
      }
    }
    return own;
  }

  private Map exclusiveNamespaces(Element e, Map rendered, StringBuilder out) {
    Map own = namespaceNodes(e);
    Set candidates = new HashSet(inclusivePrefixes_);
    candidates.add(e.getPrefix() == null ? "" : e.getPrefix());
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      if (namespacePrefix(a) == null && a.getPrefix() != null && nodeSet_.contains(a)) {
        candidates.add(a.getPrefix());
      }
    }
    candidates.remove("xml");
    Map result = new HashMap(rendered);
    Map toRender = new TreeMap();
    for (java.util.Iterator it = candidates.iterator(); it.hasNext();) {
      String prefix = (String) it.next();
      String value = (String) own.get(prefix);
      if (value != null) {
        if (!value.equals(rendered.get(prefix))) {
          toRender.put(prefix, value);
        }
      } else if (prefix.length() == 0 && !inclusivePrefixes_.contains("")) {
        String outerDefault = (String) rendered.get("");
        if (outerDefault != null && outerDefault.length() > 0) {
          toRender.put("", "");
        }
      }
    }
    for (java.util.Iterator it = toRender.entrySet().iterator(); it.hasNext();) {
      Map.Entry ns = (Map.Entry) it.next();
      namespace((String) ns.getKey(), (String) ns.getValue(), out);
      result.put(ns.getKey(), ns.getValue());
    }
    return result;
  }

  private static void namespace(String prefix, String value, StringBuilder out) {
    out.append(' ').append(prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix).append("=\"");
    escape(value, out, true);
    out.append('"');
  }

  private void attributes(Element e, StringBuilder out) {
    List list = new ArrayList();
    Set localNames = new HashSet();
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      if (namespacePrefix(a) == null && nodeSet_.contains(a)) {
        list.add(a);
        if (XML_URI_.equals(a.getNamespaceURI())) {
          localNames.add(a.getLocalName());
        }
      }
    }
    if (!exclusive_) {
      // xml:* attributes of ancestors left out of the node-set are inherited
      for (Node p = e.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE
          && !nodeSet_.contains(p); p = p.getParentNode()) {
        NamedNodeMap pattrs = p.getAttributes();
        for (int i = 0; i < pattrs.getLength(); i++) {
          Attr a = (Attr) pattrs.item(i);
          if (XML_URI_.equals(a.getNamespaceURI()) && localNames.add(a.getLocalName())) {
            list.add(a);
          }
        }
      }
    }
    Collections.sort(list, new Comparator() {
      public int compare(java.lang.Object o1, java.lang.Object o2) {
        Attr a1 = (Attr) o1;
        Attr a2 = (Attr) o2;
        String n1 = a1.getNamespaceURI() == null ? "" : a1.getNamespaceURI();
        String n2 = a2.getNamespaceURI() == null ? "" : a2.getNamespaceURI();
        int c = n1.compareTo(n2);
        return (c != 0) ? c : localName(a1).compareTo(localName(a2));
      }
    });
    for (int i = 0; i < list.size(); i++) {
      Attr a = (Attr) list.get(i);
      out.append(' ').append(a.getNodeName()).append("=\"");
      escape(a.getValue(), out, true);
      out.append('"');
    }
  }

  private static String localName(Attr a) {
    return a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
  }

  private static void escape(String s, StringBuilder out, boolean attribute) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':
          out.append("&amp;");
          break;
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append(attribute ? ">" : "&gt;");
          break;
        case '"':
          out.append(attribute ? "&quot;" : "\"");
          break;
        case '\t':
          out.append(attribute ? "&#x9;" : "\t");
          break;
        case '\n':
          out.append(attribute ? "&#xA;" : "\n");
          break;
        case '\r':
          out.append("&#xD;");
          break;
        default:
          out.append(c);
      }
    }
  }
}
