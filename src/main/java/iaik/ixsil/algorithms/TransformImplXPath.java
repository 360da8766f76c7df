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
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * 
 * <b>Title: XML Signature Transformation Algorithm XPath Impl </b><br>
 * <b>Description: </b><br>
 * Used to generate the XML signature transformation Transform</br>
 * element Algorithm="http://www.w3.org/TR/1999/REC-xpath-19991116".</br>
 * Supports specifying namespace declarations. <br>
 */
public class TransformImplXPath extends Transform {
    /**
     * Algorithm URI that the constructor sets and toElement writes to the Algorithm attribute.
     */
    protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    protected String xPath_;

    protected Element xPathParamDOMElem_;

    protected ArrayList xPathNSDeclarations_;

    /**
     * Prefix and URI pair held until toElement writes it as an xmlns attribute on the XPath
     * element.
     */
    protected class NSDeclaration {
        public String nSPrefix_;

        public String nSURI_;

        public NSDeclaration(String nSPrefix, String nSURI) {
            nSPrefix_ = nSPrefix;
            nSURI_ = nSURI;
        }
    }

    /**
     * TransformImplXPath constructor comment.
     */
    public TransformImplXPath() {
        try {
            // The URI is a fixed literal, so a URIException here becomes a runtime exception
            // instead of a declared one.
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        } catch (URIException urie) {
            throw new IXSILRuntimeException("IXSILRuntime.01", urie);
        }
    }

    /**
     * Sets the parameters to use for the transformation.
     * 
     * @param transformElement
     *            the XML Transform element containing parameters
     *  
     */
    @Override
    public void setParameters(Element transformElement)
            throws AlgorithmException {
        Utils.checkArgForNull(transformElement, "transformElement");

        try {
            // Only the XPath child in the XML Signature namespace is read. If it is missing,
            // Algorithm.24 is thrown.
            xPathParamDOMElem_ = DOMUtils.getChildElementByTagNameNS(
                    transformElement, "http://www.w3.org/2000/09/xmldsig#",
                    "XPath", 1);

            if (xPathParamDOMElem_ == null) {
                throw new AlgorithmException("Algorithm.24");
            }

            // Whitespace around the text, for example from indentation, is not part of the
            // expression.
            xPath_ = DOMUtils.getCharacterData(xPathParamDOMElem_).trim();

            if (xPath_ == null) {
                throw new AlgorithmException("Algorithm.25");
            }
        } catch (AlgorithmException ae) {
            // Rethrown unchanged so its specific code is not wrapped into Algorithm.26.
            throw ae;
        } catch (Exception exc) {
            throw new AlgorithmException("Algorithm.26", exc);
        }
    }

    /**
     * Returns the DOM XPath param element.
     * 
     * @return the DOM XPath param element
     */
    public Element getXPathElement() {
        return xPathParamDOMElem_;
    }

    /**
     * Sets the XPath filter string.
     * 
     * @param xPath
     *            the XPath filter string
     */
    public void setXPath(String xPath) {
        xPath_ = xPath;
    }

    /**
     * Gets the XPath filter string.
     * 
     * @return the XPath filter string
     */
    public String getXPath() {
        return xPath_;
    }

    /**
     * Adds a namespace declaration which will be added to the XPath DOM
     * element.
     * 
     * @param nSPrefix
     *            the namespace prefix
     * @param nSURI
     *            the namespace URI
     * @exception IXSILRuntimeException
     */
    public void addNSDeclaration(String nSPrefix, URI nSURI) {
        Utils.checkArgForNull(nSPrefix, "nSPrefix");
        Utils.checkArgForNull(nSURI, "nSURI");

        Utils.checkArgForCondition("nSPrefix", "".equals(nSPrefix));
        Utils.checkArgForCondition("nSURI", "".equals(nSURI));

        // Created lazily. While it stays null, toElement writes no declarations.
        if (xPathNSDeclarations_ == null) {
            xPathNSDeclarations_ = new ArrayList();
        }

        // Declarations keep insertion order. For a repeated prefix, the later setAttributeNS in
        // toElement replaces the earlier value, so the last one added wins.
        xPathNSDeclarations_.add(new NSDeclaration(nSPrefix, nSURI.toString()));
    }

    /**
     * Returns the DOM Element representing the Transform.
     * 
     * @param signatureDOMDoc
     *            the DOM document to which the attributes will belong,
     *            typically the signature document.
     * @return the DOM Element representing the Transform
     */
    @Override
    public Element toElement(Document signatureDOMDoc)
            throws AlgorithmException {
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
        if (uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        }

        if (xPath_ == null) {
            throw new AlgorithmException("Algorithm.23");
        }

        Element transformElement = signatureDOMDoc.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                        + "Transform");

        transformElement.setAttributeNS(
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                "Algorithm", uri_.toString());

        // Replaces any element read by setParameters. From now on, transform evaluates against
        // this new element and its document.
        xPathParamDOMElem_ = signatureDOMDoc.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                        + "XPath");

        Text xpathText = signatureDOMDoc.createTextNode(xPath_);
        xPathParamDOMElem_.appendChild(xpathText);

        transformElement.appendChild(xPathParamDOMElem_);

        if (xPathNSDeclarations_ != null) {
            NSDeclaration nsDecl;
            Iterator iter = xPathNSDeclarations_.iterator();

            while (iter.hasNext()) {
                nsDecl = (NSDeclaration) iter.next();
                // Declared on the XPath element so that prefixes used in the expression can be
                // resolved from the serialized form.
                xPathParamDOMElem_.setAttributeNS(
                        "http://www.w3.org/2000/xmlns/", "xmlns:"
                                + nsDecl.nSPrefix_, nsDecl.nSURI_);
            }
        }

        return transformElement;
    }

    /**
     * Transform(apply) the XPath algorithm.
     * 
     * @return always a NodeSet Object.
     */
    @Override
    public Object transform() throws AlgorithmException {
        if (inputNodeSet_ == null && inputOctetStream_ == null) {
            throw new AlgorithmException("Algorithm.27",
                    new Object[] { "XPath" });
        }

        if (xPath_ == null) {
            throw new AlgorithmException("Algorithm.23");
        }

        // Octet input is parsed into a new document. The node-set then holds every
        // descendant-or-self node of the document element, plus their attributes and namespace
        // nodes.
        if (inputNodeSet_ == null) {
            // Input is an octet stream, thus build the node-set from
            // the inputOctetStream_.
            try {
                Document inputDoc = DOMUtils.createDocumentFromXMLInstance(
                        inputOctetStream_, inputURI_,
                        1, null, null);

                Transform.distributeNSDeclarations(inputDoc
                        .getDocumentElement(), false);

                XPathUtilsInterface xPathUtils = XPathUtilsInterface
                        .getInstance();

                xPathUtils.setupContext(
                        "(.//. | .//@* | .//namespace::*)",
                        inputDoc.getDocumentElement(), null, null);

                inputNodeSet_ = xPathUtils.selectNodeSet(inputDoc);
            } catch (Exception exc) {
                throw new AlgorithmException("Algorithm.33", exc);
            }
        }

        // XPath node evaluation context will be the input node-set.
        // ensure node-set and current transform element belong to
        // the same backing DOM impl.
        checkBackingDOM();

        // Single-element list holding the XPath parameter element, passed as the last setupContext
        // argument. When the expression uses here(), checkBackingDOM has already required it to
        // share a document with the input.
        ArrayList transformElemContext = new ArrayList(); // context

        transformElemContext.add(xPathParamDOMElem_);

        NodeList transformElemCtxList = DOMUtils
                .listToNodeList(transformElemContext);

        ArrayList resultNodeSet = new ArrayList(); // The computed node set

        // Apply XPath algorithm
        try {
            XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();

            // Needs xPathParamDOMElem_ from setParameters or toElement. setXPath alone does not
            // set it.
            xPathUtils.setupContext(xPath_, xPathParamDOMElem_, null,
                    transformElemCtxList);

            // The expression is evaluated once per input node as a boolean filter. Kept nodes stay
            // in input order, and an empty input gives an empty result.
            for (int i = 0; i < inputNodeSet_.getLength(); i++) {
                boolean keepNode = xPathUtils.selectBoolean(inputNodeSet_
                        .item(i));

                if (keepNode) {
                    resultNodeSet.add(inputNodeSet_.item(i));
                }
            }
        } catch (Exception exc) {
            throw new AlgorithmException("Algorithm.28", exc);
        }

        // build resulting node set to return.
        NodeList transformedNodeList = DOMUtils.listToNodeList(resultNodeSet);

        return transformedNodeList;
    }

    /**
     * Ensures that the current node-set and this transform belong to the
     * same backing DOM tree.
     * @throws AlgorithmException
     *             if the node-set and the XPath element belong to different documents
     */
    protected void checkBackingDOM() throws AlgorithmException {
        // only check if XPath expression contains 'here()'
        if (xPath_.indexOf("here()") != -1) {
            // A Document node returns null from getOwnerDocument, so the loop skips such nodes and
            // takes the document of the first other node.
            Document nSBackingDocument = null;

            // get first document of node-set.
            for (int i = 0; i < inputNodeSet_.getLength(); i++) {
                nSBackingDocument = inputNodeSet_.item(i).getOwnerDocument();

                if (nSBackingDocument != null) {
                    break;
                }
            }

            // If no owner is found (empty set, or only Document nodes), no comparison is made.
            if (nSBackingDocument != null) {
                Document xPathDocument = xPathParamDOMElem_.getOwnerDocument();

                if (nSBackingDocument != xPathDocument) {
                    throw new AlgorithmException("Algorithm.51");
                }
            }
        }
    }

}
