/*
 * Resolves a URI against a DOM document by turning its fragment into XPath expressions and
 * returning the selected nodes. Non-fragment URIs go to a subsidiary resolver. Fragments in
 * shorthand or element() form are rewritten into xpointer() parts, any xmlns() parts become
 * namespace bindings, and the xpointer() parts are evaluated in order until one yields a non-null
 * result. The node set is then cleaned up: document nodes are replaced by their children, elements
 * can be expanded to full subtrees, and comments are dropped for shorthand pointers. The document
 * and here-node list are stored in fields that the evaluation step reads.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Uses two resolve modes: mode 1 expands each selected element to its subtree, and mode 2 keeps
 * the selected nodes as a forest.
 */
public class XPointerReferenceResolver implements InternalReferenceResolverInterface {

  /**
   * The scheme openers include the opening parenthesis, so findClosingBrace can start just after
   * them at nesting depth one.
   */
  protected static final String XMLNS_OPENER_ = "xmlns(";

  protected static final String XPOINTER_OPENER_ = "xpointer(";

  protected static final String ELEMENT_OPENER_ = "element(";

  /**
   * Handles URIs that carry no fragment, in either mode.
   */
  protected InternalReferenceResolverImpl subsidiary_ = new InternalReferenceResolverImpl();

  /**
   * Set by each resolve call and read by evaluateXPointer, which must therefore run only after
   * resolve has stored the document.
   */
  protected Document xmlDocumentOM_;

  /**
   * May be null; when set, its first item becomes the XPath context node and the whole list is
   * passed to the XPath setup.
   */
  protected NodeList hereResult_;

  @Override
  public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult) throws  InternalReferenceResolverException {
    return resolve(uri, xmlDocumentOM, hereResult, 1);
  }

  /**
   * Same as resolve but with mode 2, so selected elements are returned without their descendants.
   */
  public NodeList resolveForest(URI uri, Document xmlDocumentOM, NodeList hereResult) throws  InternalReferenceResolverException {
    return resolve(uri, xmlDocumentOM, hereResult, 2);
  }

  // resolveMode: 1 = resolve (expand element subtrees), 2 = resolve forest
  protected NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult, int resolveMode) throws  InternalReferenceResolverException {
    Utils.checkArgForNull(uri, "uri");
    Utils.checkArgForNull(xmlDocumentOM, "xmlDocumentOM");

    // The following evaluation reads these fields rather than taking them as parameters.
    xmlDocumentOM_ = xmlDocumentOM;
    hereResult_ = hereResult;

    // pass on complete document, if this is not a fragment uri
    if (!uri.isReference()) {
      if (resolveMode == 1) {
        return subsidiary_.resolve(uri, xmlDocumentOM_, hereResult_);
      }
      else {
        return subsidiary_.resolveForest(uri, xmlDocumentOM_, hereResult_);
      }
    }

    // uri is fragment url
    // first, unescape
    String origXPointer = uri.getReferenceUnescaped();
    String xPointer = null;
    boolean hasSchemePrefix = false;

    // Any of the three scheme prefixes marks a full pointer; only the shorthand branch leaves
    // hasSchemePrefix false, which later removes comments.
    if (origXPointer.startsWith(XPOINTER_OPENER_)) {
        xPointer = origXPointer;
        hasSchemePrefix = true;
    }
    else if (origXPointer.startsWith(XMLNS_OPENER_)) {
        xPointer = origXPointer;
        hasSchemePrefix = true;
    }
    else if (origXPointer.startsWith(ELEMENT_OPENER_)) {
        xPointer = origXPointer;
        hasSchemePrefix = true;
    }
    else {
        // A bare name such as foo becomes xpointer(id("foo")).
        xPointer = convertShorthandXPointer(origXPointer);
    }


    // convert element() parts into xpointer() parts, then evaluate the expression
    String expression = convertElementParts(xPointer);
    // element() parts are rewritten first, so that evaluation only has to handle xmlns() and
    // xpointer() parts.
    NodeList setResult = evaluateXPointer(expression);

    List finalResult = new ArrayList();
    int length = setResult.getLength();

    for (int i=0;i<length;i++) {
      Node node = setResult.item(i);

      // A selected document node is replaced by its top-level comments, processing instructions
      // and elements, so other child types such as a doctype are dropped.
      if (node.getNodeType() == Node.DOCUMENT_NODE) {
        NodeList children = node.getChildNodes();
        int childrenLength = children.getLength();
        for (int j=0;j<childrenLength;j++) {
          short nodeType = children.item(j).getNodeType();
          if (nodeType == Node.COMMENT_NODE ||
              nodeType == Node.PROCESSING_INSTRUCTION_NODE ||
              nodeType == Node.ELEMENT_NODE) {
            finalResult.add(children.item(j));
          }
        }
      }
      else {
        finalResult.add(node);
      }
    }

    List resultToSubtree;
    // In mode 1, the pattern selects the element itself, because .//. includes the context node,
    // plus all its descendants, attributes and namespace nodes.
    if (resolveMode == 1) {
      resultToSubtree = new ArrayList();
      
      for (Iterator it = finalResult.iterator(); it.hasNext();) {
        Node currNode = (Node) it.next();
        if (currNode.getNodeType() == Node.ELEMENT_NODE) {
          
          NodeList subtree = null;
          try {
            XPathUtilsImpl xpUtils = new XPathUtilsImpl();
            // include attribute and namespace nodes of the subtree
            xpUtils.setupContext("(.//. | .//@* | .//namespace::*)", null, null, null);
            subtree = xpUtils.selectNodeSet(currNode);
          }
          catch (Exception e) {
            // A failure in XPath setup or selection is raised as an unchecked exception, not as
            // InternalReferenceResolverException.
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
          }
          
          for (int i=0;i<subtree.getLength();i++) {
            resultToSubtree.add(subtree.item(i));
          }
        }
        else {
          resultToSubtree.add(currNode);
        }
      }
    }
    else {
      resultToSubtree =finalResult;
    }


    // Only shorthand pointers lose comment nodes; pointers with an explicit scheme keep them,
    // including those from document children.
    if (!hasSchemePrefix) {
      // remove any of the comment nodes
      List noCommentsResult = new ArrayList(resultToSubtree.size());
      for (Iterator it = resultToSubtree.iterator(); it.hasNext();) {
        Node currNode = (Node) it.next();
        if (currNode.getNodeType() != Node.COMMENT_NODE) {
          noCommentsResult.add(currNode);
        }
      }
      resultToSubtree = noCommentsResult;
    }

    // An empty list gives an empty NodeList, not null.
    return DOMUtils.listToNodeList(new ArrayList(resultToSubtree));
  }

  /**
   * Binds every xmlns() declaration in the string once, then tries each xpointer() part in turn.
   * The result starts as an empty NodeList, so a string with no xpointer() part returns an empty
   * set.
   */
  protected NodeList evaluateXPointer(String xPointer) throws InternalReferenceResolverException {
    Hashtable nsPrefixes = parseXmlNSDeclarations(xPointer);
    NodeList setResult = DOMUtils.listToNodeList(new ArrayList(1));

    XPathUtilsImpl xpUtils = null;

    Enumeration xPointerEnum = parseXPointers(xPointer).elements();
    String nsPrefixString = makePrefixString(nsPrefixes);
    while (xPointerEnum.hasMoreElements()) {
      String currentPointer = (String) xPointerEnum.nextElement();

      try {
        xpUtils = new XPathUtilsImpl();
        // The namespace bindings go in as the "prefix URI prefix URI " string built by
        // makePrefixString.
        xpUtils.setupContext(currentPointer, (hereResult_ != null) ? hereResult_.item(0) : null, nsPrefixString, hereResult_);
        setResult = xpUtils.selectNodeSet(xmlDocumentOM_);
      }
      catch (Exception e) {
         Object[] args = {currentPointer};
         throw new InternalReferenceResolverException("InternalReferenceResolver.03", args, e);
      }

      // Stops at the first part whose selection is not null; the later parts are fallbacks. An
      // exception in any part is raised as an error rather than moving on to the next part.
      if (setResult != null) {
        break;
      }
    }

    return setResult;
  }

  /**
   * Turns keys of the form xmlns:p into the bare prefix. For example {xmlns:ds -> urn:a} gives "ds
   * urn:a ", and each pair ends with a space.
   */
  protected String makePrefixString(Hashtable nsPrefixes) {
    // build the namespace prefix string for the XPath context
    Iterator prefixIterator = nsPrefixes.keySet().iterator();
    // "prefix URI prefix URI ..."
    StringWriter prefixStringWriter = new StringWriter();
    // skip a plain "xmlns" entry
    while (prefixIterator.hasNext()) {
      String currentPrefix = (String) prefixIterator.next();
      // A key that is exactly xmlns carries no prefix to strip, so it is skipped.
      if (currentPrefix.equals("xmlns")) {
        continue;
      }
      prefixStringWriter.write( currentPrefix.substring("xmlns:".length()) );

      // prefix and URI delimited by white space
      prefixStringWriter.write(" "+(String) nsPrefixes.get(currentPrefix)+" ");
    }
    return prefixStringWriter.toString();
  }

  /**
   * Collects every xmlns(prefix=uri) part into keys of the form xmlns:prefix. For example
   * xmlns(ds=urn:a) maps xmlns:ds to urn:a.
   */
  protected static Hashtable parseXmlNSDeclarations(String expression) throws InternalReferenceResolverException {
    Hashtable nsPrefixes = new Hashtable(4);
    int index = 0;

    char[] chars = expression.toCharArray();
    while ((index = expression.indexOf(XMLNS_OPENER_, index)) >= 0) {
      // move behind opener
      int start = index+XMLNS_OPENER_.length();
      int lastBrace = findClosingBrace(expression, start)+1;
      // continue search behind the closing brace
      index = lastBrace;
      // cut off bracket at end
      String piece = expression.substring(start, lastBrace-1);

      // split prefix and namespace URI at the first '='
      int togglePos = piece.indexOf('=');
      // A declaration without '=' cannot be split into a prefix and a URI, so it is reported as an
      // error.
      if (-1 == togglePos) {
        Object[] args = {piece};
        throw new InternalReferenceResolverException ("InternalReferenceResolver.05", args);
      }

      String prefix = piece.substring(0, togglePos);
      String uri = piece.substring(togglePos+1, piece.length());

      // When the same prefix is declared twice, the later declaration replaces the earlier one.
      nsPrefixes.put("xmlns:"+prefix, uri);
    }

    return nsPrefixes;
  }

  /**
   * Returns the inner expressions of all xpointer(...) parts in the order they appear. Nested
   * parentheses are matched by findClosingBrace, so xpointer(id("a")) yields id("a").
   */
  protected static Vector parseXPointers(String expression) throws InternalReferenceResolverException {
    Vector xPointers = new Vector();
    int index = 0;

    char[] chars = expression.toCharArray();
    while ((index = expression.indexOf(XPOINTER_OPENER_, index)) >= 0) {
      // move behind opener
      int start = index+XPOINTER_OPENER_.length();
      int lastBrace = findClosingBrace(expression, start)+1;
      // continue search behind the closing brace
      index = lastBrace;
      // cut off bracket at end
      String xPointer = expression.substring(start, lastBrace-1);
      xPointers.add(xPointer);
    }

    return xPointers;
  }

  /**
   * The name is quoted with toXPathLiteral, so quote characters in it cannot end the id() argument
   * early.
   */
  protected static String convertShorthandXPointer(String shortHand) {
    StringBuffer xPointerBuffer = new StringBuffer(shortHand.length()+10);
    xPointerBuffer.append(XPOINTER_OPENER_);
    
    xPointerBuffer.append("id");
    xPointerBuffer.append('(');
    xPointerBuffer.append(toXPathLiteral(shortHand));
    xPointerBuffer.append(')');
    
    xPointerBuffer.append(')');
    return xPointerBuffer.toString();
  }

  protected static String convertElementPart(String elementPart) {
    String remainder = elementPart.substring(ELEMENT_OPENER_.length(), elementPart.length()-1);
    StringBuffer resultBuffer = new StringBuffer(elementPart.length());

    resultBuffer.append(XPOINTER_OPENER_);
    int pos = remainder.indexOf('/');

    // if we are handling an ID part now
    if (pos != 0) {
      // When pos is -1, the whole remainder is the identifier and no child steps follow.
      String elementIdentifier = (pos != -1) ? remainder.substring(0, pos) : remainder;

      resultBuffer.append("id("+toXPathLiteral(elementIdentifier)+")");
    }

    // take the rest
    if (pos != -1) {
      // The tokenizer skips empty tokens, so repeated slashes add no extra steps.
      remainder = remainder.substring(pos);

      StringTokenizer indices = new StringTokenizer(remainder, "/");
      while (indices.hasMoreTokens()) {
        String nextToken = indices.nextToken();
        // add the slash
        resultBuffer.append('/');
        // add the children nth function
        resultBuffer.append("*[number(");
        // take just the number
        resultBuffer.append(toXPathLiteral(nextToken));
        resultBuffer.append(")]");
      }
    }

    resultBuffer.append(')');
    
    return resultBuffer.toString();
  }

  /**
   * Quotes the value so that XPath reads it as a literal. Values without a double quote are
   * wrapped in double quotes, values without a single quote in single quotes, and values with both
   * are built with concat. For example a"b'c becomes concat("a", '"', "b'c").
   */
  private static String toXPathLiteral(String value) {
    if (value.indexOf('"') == -1) {
      return "\"" + value + "\"";
    }
    if (value.indexOf('\'') == -1) {
      return "'" + value + "'";
    }
    StringBuffer sb = new StringBuffer("concat(");
    int start = 0;
    int pos;
    while ((pos = value.indexOf('"', start)) != -1) {
      sb.append('"').append(value.substring(start, pos)).append("\", '\"', ");
      start = pos + 1;
    }
    sb.append('"').append(value.substring(start)).append("\")");
    return sb.toString();
  }

  /**
   * Copies the text between element() parts unchanged and replaces each part. For example
   * xmlns(a=urn:x)element(foo) becomes xmlns(a=urn:x)xpointer(id("foo")).
   */
  protected static String convertElementParts(String elementPartString) throws InternalReferenceResolverException {
    StringBuffer reconstructed = new StringBuffer(elementPartString.length());
    int index = 0;
    int lastIndex = 0;
    while ((index = elementPartString.indexOf(ELEMENT_OPENER_, lastIndex)) != -1) {
      // copy from last occurrence forward
      reconstructed.append(elementPartString.substring(lastIndex, index));
      index+=ELEMENT_OPENER_.length();
      // index now points just past the opener, which is where findClosingBrace expects to start.
      int lastBrace = findClosingBrace(elementPartString, index)+1;

      // continue behind the closing brace
      lastIndex = lastBrace;

      // element part including its closing bracket
      String elementPart = elementPartString.substring(index-ELEMENT_OPENER_.length(), lastBrace);
      // The substring includes the opener and the closing bracket, which convertElementPart strips
      // again.
      reconstructed.append(convertElementPart(elementPart));
    }
    // copy remainder
    reconstructed.append(elementPartString.substring(lastIndex, elementPartString.length()));

    return reconstructed.toString();
  }


  /**
   * Returns the absolute index of the ')' that closes the group opened just before index.
   * Parentheses preceded by an odd number of '^' characters are escaped and do not change the
   * nesting depth.
   */
  protected static int findClosingBrace(String str, int index) throws InternalReferenceResolverException {
    // we are beyond brace, so descend to start with 1
    int descender = 1;
    int idx = 0;
    char[] chars = str.substring(index).toCharArray();

    while (idx < chars.length && descender > 0) {
      char c = chars[idx];

      if (c == '(' || c == ')') {
         // check if escaped with "^"
         int escapeCount=0;
         while (str.charAt(index+idx-escapeCount-1) == '^') escapeCount++;
         // even number of escape chars do not escape anything, so process normally
         if ((escapeCount % 2) == 0) {
           // With an even count, the escapes cancel in pairs, so the brace counts.
           if (c == '(') {
             descender++;
           } else {
             descender--;
           }
         }
      }

      idx+=1;
    }

    if (descender == 0) {
      // idx has already moved one step past the closing brace, hence the -1. For example, in
      // xpointer(id('a')) with index 9 the loop ends with idx 8 and returns 16, the last
      // character.
      return idx+index-1;
    }
    else {
      // we did not find the closing brace
      Object[] args = {str};
      // Reached when the string ends before the nesting depth returns to zero.
      throw new InternalReferenceResolverException("InternalReferenceResolver.04", args);
    }

  }

}
