package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Default implementation of the <CODE>InternalReferenceResolver</CODE> interface. Resolves
 * <CODE>URI</CODE> instances that refer to content in the same document (local references)
 * to node lists.
 * <P>
 * The following references are supported:
 * 
 * <UL>
 * <LI>"" (the whole document without comment nodes)
 * <LI>"#xpointer(/)" (the whole document including comment nodes)
 * <LI>"#xpointer(id('<i>id</i>'))" (the identified element including comment nodes)
 * <LI>"#<i>id</i>" (the identified element without comment nodes)
 * </UL>
 */

public class InternalReferenceResolverImpl implements InternalReferenceResolverInterface {

    /**
     * Constant indicating that the result of <CODE>resolve()</CODE> is to contain only the
     * root nodes of the referenced subtrees (thus generating a forest)
     */
    public static final int FOREST_RESULT_ = 2;

    /**
     * Constant indicating that the result of <CODE>resolve()</CODE> is a flat list (that is all
     * nodes traverseable from the source roots)
     */
    public static final int FLAT_RESULT_ = 1;

    /**
     * XPath expression used for a whole-document reference when no flat result is requested.
     */
    protected static final String XPATHEXPR_ALLCHILDREN_ = "/child::node()";


    /**
     * Constructor
     */
    public InternalReferenceResolverImpl() {
    }

    /**
     * Resolve local URI resource into a list of <CODE>Node</CODE> objects in the DOM model of the
     * document <CODE>xmlDocumentOM</CODE>. Calling this method corresponds to calling the <CODE>
     * resolve(URI, Document, NodeList, int)</CODE> method with the <CODE>FLAT_RESULT_</CODE>
     * flag set.
     * 
     * @param uri               the same-document URI
     * @param xmlDocumentOM     the document containing the referenced content
     * @param signatureElementNS The &lt;signature&gt;, or &lt;IXSILElementSignature&gt; element
     * node in the <CODE>xmlDocumentOM</CODE>. May be <CODE>null</CODE> in case the signature
     * element is not known.
     * @return                  Resolved <CODE>URI</CODE> instance resolved to a
     * <CODE>NodeList</CODE>
     * @throws  InternalReferenceResolverException
     *                          error due to resolution failure
     */
    public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList signatureElementNS) throws
     InternalReferenceResolverException {
        // The flat result lists every node of the referenced content, not just the subtree roots.
        return resolve(uri, xmlDocumentOM, signatureElementNS, FLAT_RESULT_);
    }


    /**
     * Resolve local URI resource into a list of <CODE>Node</CODE> objects in the DOM model of the
     * document <CODE>xmlDocumentOM</CODE>. Calling this method corresponds to calling the <CODE>
     * resolve(URI, Document, NodeList, int)</CODE> method with the <CODE>FOREST_RESULT_
     * </CODE> flag set.
     * 
     * @param uri               the same-document URI
     * @param xmlDocumentOM     the document containing the referenced content
     * @param signatureElementNS The &lt;signature&gt;, or &lt;IXSILElementSignature&gt; element
     * node in the <CODE>xmlDocumentOM</CODE>. May be <CODE>null</CODE> in case the signature
     * element is not known.
     * @return                  Resolved <CODE>URI</CODE> instance resolved to a
     * <CODE>NodeList</CODE>
     * @throws  InternalReferenceResolverException
     *                          error due to resolution failure
     */
    public NodeList resolveForest(URI uri, Document xmlDocumentOM, NodeList signatureElementNS)
     throws InternalReferenceResolverException {
        // The forest result lists only the roots of the referenced subtrees.
        return resolve(uri, xmlDocumentOM, signatureElementNS, FOREST_RESULT_);
    }


    /**
     * See documentation of above peer variant. The parameter <CODE>resultType</CODE> indicates
     * whether a forest (<CODE>FOREST_RESULT_</CODE>) or a (flat) list is to build.
     * 
     * @param resultType        may be equal either to <CODE>FOREST_RESULT_</CODE> or to <CODE>
     * FLAT_RESULT_</CODE>
     */
    protected NodeList resolve(URI uri, Document xmlDocumentOM,
     NodeList signatureElementNS, int resultType) throws InternalReferenceResolverException {
        Utils.checkArgForNull(uri, "uri");
        Utils.checkArgForNull(xmlDocumentOM, "xmlDocumentOM");


        try {
            XPathUtilsInterface xpathUtils;
            NodeList result;

            // Only an empty URI or a fragment-only reference is accepted. This exception is thrown
            // inside the try but rethrown unchanged by the catch below, so it keeps its code.
            if ((!uri.isEmpty()) && (!uri.isReference())) {
                Object[] errorParam = { uri.toString() };

                throw new InternalReferenceResolverException("InternalReferenceResolver.01", errorParam);
            }

            // The empty check must come first; it short-circuits, so getReference() is never
            // called for an empty URI.
            if (uri.isEmpty() || uri.getReference().equals("xpointer(/)")) {

				xpathUtils = XPathUtilsInterface.getInstance();

				// In flat mode the result holds the document element, every descendant, and their
				// attribute and namespace nodes. In forest mode the absolute expression
				// "/child::node()" selects only the nodes directly under the document root.
				if (resultType == FLAT_RESULT_) {
					xpathUtils.setupContext(
						  "(.//. | .//@* | .//namespace::*)",
						  xmlDocumentOM.getDocumentElement(), null, null
						  );
				} else {
					xpathUtils.setupContext(
						  InternalReferenceResolverImpl.XPATHEXPR_ALLCHILDREN_,
						  xmlDocumentOM.getDocumentElement(), null, null
						  );
				}

				NodeList rootChildren = xpathUtils.selectNodeSet(xmlDocumentOM);

				// no comments, please !
				if (uri.isEmpty()) {

					// Only nodes in the result list are filtered. In forest mode this removes
					// top-level comments, but comments inside the document element stay in its
					// subtree.
					ArrayList xmlDocumentOMList = new ArrayList();

					for (int i = 0; i < rootChildren.getLength(); i++) {
						Node nodeOm = rootChildren.item(i);
						try {
							if (nodeOm.getNodeType() != Node.COMMENT_NODE) {
								xmlDocumentOMList.add(nodeOm);
							}
						} catch (Exception ex) {
							throw ex;
						}
					} // end for "each node om"
					result = DOMUtils.listToNodeList(xmlDocumentOMList);
				} else {
					// "xpointer(/)" keeps the comment nodes
					result = rootChildren;
				}
                
            } // end if "same tree"
            else {

				String searchedID = uri.getReference();

				// special case of the xpath "xpointer(id('external-uri'))" expression
				if (uri.getReference().startsWith("xpointer(id(")) {
					// "xpointer(id(" has 12 characters; one more skips the opening quote, and
					// length-3 drops the closing quote and both parentheses. Example:
					// "xpointer(id('abc'))" has length 19, so substring(13, 16) gives "abc". A
					// shorter reference makes substring throw, and that exception is wrapped as
					// InternalReferenceResolver.02.
					searchedID = searchedID.substring("xpointer(id(".length() + 1, searchedID.length() - 3);
				}

				// an ID cannot contain a quote; one would break out of the XPath string literal
				if (searchedID.indexOf('\'') >= 0) {
					// This exception is also wrapped as InternalReferenceResolver.02 by the outer
					// catch.
					throw new IllegalArgumentException("Invalid ID in reference");
				}

				// prepare xpath expresison for the "reference id retriever" evaluation
				xpathUtils = XPathUtilsInterface.getInstance();

				// The ID is substituted into a single-quoted XPath literal; the quote check above
				// keeps the literal closed.
				String xpExpr = "id('VALUE')";
				xpExpr = Utils.searchReplace(xpExpr, "VALUE", searchedID);
				xpathUtils.setupContext(
				  xpExpr,xmlDocumentOM.getDocumentElement(), null, null
				  );

				// retrieve the element whose "id/ID" matches the Reference identifier
				Element retrievedElement = xpathUtils.selectElement(xmlDocumentOM.getDocumentElement());

				if (resultType == FLAT_RESULT_) {
					xpExpr = "(.//. | .//@* | .//namespace::*)";
					// The retrieved element becomes the context node, so the relative expression
					// collects that element's own subtree only.
					xpathUtils.setupContext(xpExpr, retrievedElement, null, null);

					NodeList nodesOfElem = xpathUtils.selectNodeSet(retrievedElement);

					// a bare ID reference strips comments, "xpointer(id('...'))" keeps them
					if (!uri.getReference().startsWith("xpointer(id(")) {
						ArrayList nodesWOComment = new ArrayList();

						for (int i = 0; i < nodesOfElem.getLength(); i++) {
							Node nodeOm = nodesOfElem.item(i);
							try {
								if (nodeOm.getNodeType() != Node.COMMENT_NODE) {
									nodesWOComment.add(nodeOm);
								}

							} catch (Exception ex) {
								throw ex;
							}
						} // end for "each node om"
						result=DOMUtils.listToNodeList(nodesWOComment);
					} // end if "strip off Comments of nodes of the 'reference element'"
					else {
						result = nodesOfElem;
					} // end else "do not strip off Comments of nodes of the 'reference element'"
				} else {
					// A forest result holds just the referenced element. Comments are not stripped
					// here even for a bare ID reference, because they remain inside its subtree.
					ArrayList arrList = new ArrayList();
					arrList.add(retrievedElement);

					result = DOMUtils.listToNodeList(arrList);
				} // end else "build forest"
            } // end else "ID reference"
			
            return result;
        } // end try
        catch (Exception exception) {
            // exception from getReference() will be handled here !
            if (exception instanceof InternalReferenceResolverException) {
                throw (InternalReferenceResolverException) exception;
            } else {
                // Every other failure, including from getReference(), the substring, the quote
                // check and the XPath evaluation, is reported as InternalReferenceResolver.02 with
                // the URI.
                Object[] errorParams = { uri };

                throw new InternalReferenceResolverException("InternalReferenceResolver.02", errorParams,
                 exception);
            }
        }
    }
}
