package com.solrator.toolkit.xml.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.util.DOMUtilsInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

/**
 * This is the base implementation of DOMUtilsInterface, serializing by means of the TrAX API.
 */
public abstract class DOMUtilsImplBase implements DOMUtilsInterface {


    /**
     * An in-memory NodeList backed by a List, where a null list acts as an empty one.
     */
    protected class NodeListImpl implements NodeList {

        public List list_;

        /**
         *  Constructor
         */
        public NodeListImpl( List list)
        {
            list_ = list;

            if (list_ == null)
            {
                list_ = new ArrayList();
            }
        }

        // javadoc inherited from NodeList
        public int getLength()
        {
            return list_.size();
        }

        // javadoc inherited from NodeList
        public Node item(int index)
        {
            // Out-of-range indexes return null rather than throwing, matching the NodeList
            // contract.
            if ( (index < 0) || (index >= list_.size()) )
            {
                return null;
            }

            return ((Node) list_.get(index));
        }
    }

    static final String DOM_SOURCE_FEATURE = "http://javax.xml.transform.dom.DOMSource/feature";

    /* this is the TrAX stream result feature constant  */
    static final String STREAM_RESULT_FEATURE = "http://javax.xml.transform.stream.StreamResult/feature";


    /**
     * This Properties object is used to instruct the XSLT engine NOT to insert
     * any XML declaration into the resulting component string. See the
     * serializeElement method for details.
     */
    static final Properties OUTPUT_PROPERTIES_NO_DECL = new Properties();
    static {
        OUTPUT_PROPERTIES_NO_DECL.setProperty(OutputKeys.METHOD, "xml");
        OUTPUT_PROPERTIES_NO_DECL.setProperty(OutputKeys.VERSION, "1.0");
        OUTPUT_PROPERTIES_NO_DECL.setProperty(OutputKeys.INDENT, "no");
        // Element fragments are written without an XML declaration so they can be embedded or
        // parsed back as they are.
        OUTPUT_PROPERTIES_NO_DECL.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        OUTPUT_PROPERTIES_NO_DECL.setProperty(OutputKeys.ENCODING, "UTF8");
    }

    /**
     * This Properties object is used to instruct the XSLT engine to insert
     * an XML declaration into the resulting document. See the
     * serializeDocument method for details.
     */
    static final Properties OUTPUT_PROPERTIES_WITH_DECL = new Properties();
    static {
        OUTPUT_PROPERTIES_WITH_DECL.setProperty(OutputKeys.METHOD, "xml");
        OUTPUT_PROPERTIES_WITH_DECL.setProperty(OutputKeys.VERSION, "1.0");
        OUTPUT_PROPERTIES_WITH_DECL.setProperty(OutputKeys.INDENT, "no");
        OUTPUT_PROPERTIES_WITH_DECL.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        OUTPUT_PROPERTIES_WITH_DECL.setProperty(OutputKeys.ENCODING, "UTF8");
    }


    /**
     * Serializes the document into the given stream using UTF-8.
     */
    public void serializeDocument(Document doc, OutputStream os) throws DOMUtilsException {
        serializeDocument( doc, os, "UTF-8" );
    }


    /**
     * Serializes the document into the given stream using the given character encoding.
     *
     * Implementation Notes:
     *
     * This implementation uses the TrAX API.
     */
    public void serializeDocument(Document doc, OutputStream os, String encoding) throws DOMUtilsException {
        Utils.checkArgForNull(doc, "doc");
        Utils.checkArgForNull(os, "os");
        Utils.checkArgForNull(encoding,"encoding");

         /* get factory instance */
        TransformerFactory factory = TransformerFactory.newInstance();
            try {
            /* check if DOM support is claimed by the parser*/
            if(!factory.getFeature(DOMUtilsImplBase.DOM_SOURCE_FEATURE) ||
               !factory.getFeature(DOMUtilsImplBase.STREAM_RESULT_FEATURE)) {

                /* no, throw an Exception */
                throw new DOMUtilsException("DOMUtils.08");
            }

            /* try to prevent external entity attacks */
            Utils.setSecureProcessing(factory);

            /* get a transformation Object */
            Transformer transformer = factory.newTransformer();

            /* set Properties for the transformer, such as enc scheme */
            Properties outProp = (Properties)(OUTPUT_PROPERTIES_WITH_DECL.clone());
            outProp.setProperty(OutputKeys.ENCODING,encoding);

            transformer.setOutputProperties(outProp);

            /* check the presence of a DOCTYPE line */
            DocumentType docTypeNode = doc.getDoctype();
            // A DOCTYPE is carried into the output only when it has a system id; a doctype with no
            // system id fails as DOMUtils.09.
            if (docTypeNode!=null) {
                // Get the DTD URI
                String dtdURI = docTypeNode.getSystemId();
                if (null==dtdURI) {
                    throw new DOMUtilsException("DOMUtils.09");
                }
                else {
                    // With an external DTD the document is declared non-standalone.
                    transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdURI);
                    // Set the public DTD URI if possible
                    String publicDTDURI = docTypeNode.getPublicId();
                    if (null != publicDTDURI) {
                        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicDTDURI);
                    }
                }
            }

            /* set a special EL to catch any TraX-related errors */
            transformer.setErrorListener( new TransformErrorListener(this) );

            /* and serialize the document in the given output stream */
            DOMSource xmlSource = new DOMSource(doc);
            StreamResult xmlResult = new StreamResult( os );

            transformer.transform(xmlSource, xmlResult);

        } catch(TransformerConfigurationException ex) {
            // These handlers pass on only an error code; the underlying cause is dropped.
            throw new DOMUtilsException("DOMUtils.10");
        } catch(TransformerException ex) {
            throw new DOMUtilsException("DOMUtils.11");
        }
    }


    /**
     * Serializes the element into the given stream without an XML declaration,
     * using the TrAX API.
     */
    public void serializeElement(Element element, OutputStream os) throws DOMUtilsException {
        TransformerFactory factory = TransformerFactory.newInstance();
        /* try to prevent external entity attacks */
        Utils.setSecureProcessing(factory);

        try {
            Transformer transformer = factory.newTransformer();
            try {
            // If the serializer rejects an output property, the element is still written using the
            // transformer's default settings.
            transformer.setOutputProperties(OUTPUT_PROPERTIES_NO_DECL);
            } catch(RuntimeException ex2) {
            /* errors raised while setting the output properties are ignored */
            }

            StreamResult xmlResult = new StreamResult( os );
            DOMSource xmlResource = new DOMSource(element);
            transformer.transform(xmlResource, xmlResult);

        } catch(TransformerConfigurationException ex) {
            throw new DOMUtilsException("DOMUtils.10");
        } catch(TransformerException ex) {
            throw new DOMUtilsException("DOMUtils.11");
        }
    }

    // javadoc inherited from DOMUtilsInterface
    public Element getChildElementByTagNameNS(Element parent, String namespaceUri,
        String localName, int instance) {

        Utils.checkArgForNull(parent, "parent");
        Utils.checkArgForNull(localName, "localName");
        // Instances are counted from 1; a value below 1 triggers the condition check.
        Utils.checkArgForCondition("instance", instance < 1);

        int elemCounter = 0;

        NodeList child = parent.getChildNodes();
        Element returnElement = null;

        for(int i = 0; i < child.getLength(); i++) {
            Node currentElem = child.item(i);

            if(currentElem.getNodeType() == Node.ELEMENT_NODE) {
                if(checkExpandedElementName((Element) currentElem, namespaceUri, localName)) {
                    returnElement = (Element) currentElem;
                    elemCounter++;
                    if(elemCounter == instance) {
                        break;
                    }
                }
            }
        }

        // When fewer than instance matches exist, the last match found is discarded and null is
        // returned.
        if(elemCounter < instance) {

            /* didn't find an instance of this element */
            return null;

        } else {

            /* found this element */
            return returnElement;
        }
    }

    // javadoc inherited from DOMUtilsInterface
    public boolean checkExpandedElementName(Element element, String targetNamespace, String targetLocalName) {
        Utils.checkArgForNull(element, "element");
        Utils.checkArgForNull(targetLocalName, "localName");

        String elementNamespace = getNamespaceOfElement(element);
        String elementLocalName = element.getLocalName();

        /* if the local name doesn't match, don't bother checking the namespace - its no match */
        if(!targetLocalName.equals(elementLocalName)) {
            return false;
        }

        /* ok, check if the namespace is equal */
        if(targetNamespace == null) {
            // A null target namespace matches only elements with no namespace.
            return (elementNamespace == null);
        } else {
            return targetNamespace.equals(elementNamespace);
        }
    }

    // javadoc inherited from DOMUtilsInterface
    public void setAttribute(Element element, String namespace, String namespacePrefix,
        String localName, String value) {

        Utils.checkArgForNull(element, "element");
        Utils.checkArgForNull(namespacePrefix, "namespacePrefix");
        // A non-empty prefix must already end with ":", because it is joined directly to the local
        // name, e.g. "ds:" + "Id" gives "ds:Id".
        Utils.checkArgForCondition("namespacePrefix", ((namespacePrefix.length() > 0)
            && (namespacePrefix.endsWith(":") == false)) ? true : false);
        Utils.checkArgForNull(localName, "localName");

        /* check if the attribute is already present */
        Attr attrib = element.getAttributeNodeNS(namespace, localName);

        if(attrib == null) {
            // A null value removes an existing attribute and does nothing when the attribute is
            // absent.
            if(value == null) {
                return;
            }

            attrib = element.getOwnerDocument().createAttributeNS(namespace, namespacePrefix + localName);

            // The node is attached first and then given its value.
            element.setAttributeNodeNS(attrib);
            attrib.setValue(value);

        } else {
            if(value == null) {
                element.removeAttributeNode(attrib);
                return;
            } else {
                attrib.setValue(value);
            }
        }
    }

    // javadoc inherited from DOMUtilsInterface
    public NodeList listToNodeList(List list) {
        return new NodeListImpl(list);
    }

    // javadoc inherited from DOMUtilsInterface
    public abstract Document createDocumentFromXMLInstance(InputStream xmlDocStream, URI baseURI, int validate,
        String schemaLocations, String schemaPublicLocation) throws DOMUtilsException;

    // javadoc inherited from DOMUtilsInterface
    public abstract void registerID(Document ownerDoc, Element idElem, String idValue) throws DOMUtilsException;

    // javadoc inherited from DOMUtilsInterface
    public abstract void unregisterID(Document ownerDoc, String idValue) throws DOMUtilsException;


    // javadoc inherited from DOMUtilsInterface
    public abstract Document createDocumentFromScratch();

    // javadoc inherited from DOMUtilsInterface
    public abstract Element schemaValidateSignatureElement(Element signatureDOMElem, String signatureSchemaPrivateLocation,
        String publicSchemaLocation) throws DOMUtilsException;

    // javadoc inherited from DOMUtilsInterface
    public abstract DocumentTraversal getDocumentTraversal(Document doc);

    // javadoc inherited from DOMUtilsInterface
    public abstract void replaceSignatureElement(Element oldSignatureDOMElem, Element newSignatureDOMElem) throws DOMUtilsException;

   /**
    * Returns the namespace of the element, taking namespace prefixes into account.
    */
    protected String getNamespaceOfElement(Element element) {
        Utils.checkArgForNull(element, "element");

        // The namespace URI from the DOM is used when present; otherwise the xmlns declarations on
        // the element and its ancestors are searched.
        String returnVal = element.getNamespaceURI();

        if(returnVal != null) {
            return returnVal;
        }

        /* extract prefix */
        String prefix = element.getPrefix();

        /* true, if we should search for a namespace definition prefixed by xmlns: */
        boolean xmlnsSearchMode = (prefix != null);

        Node currentNode = element;

        while(currentNode != null) {
            if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap attributes = ((Element) currentNode).getAttributes();

                for(int attribCounter = 0; attribCounter < attributes.getLength(); attribCounter++) {
                    Attr attrib = (Attr) attributes.item(attribCounter);
                    String attribName = attrib.getNodeName();

                    // Attribute names are lower-cased before comparing, so "XMLNS" also matches.
                    // An empty default namespace declaration undeclares it, which yields null.
                    if(!xmlnsSearchMode && attribName.toLowerCase().equals("xmlns")) {
                        String value = attrib.getValue();
                        if("".equals(value)) {
                            return null;

                        } else {
                            return value;
                        }
                    }

                        if(xmlnsSearchMode && attribName.toLowerCase().startsWith("xmlns:")) {
                        // The 6 characters of "xmlns:" are stripped, leaving the declared prefix.
                        String attribPrefix = attribName.substring(6);

                        if(attribPrefix.equals(prefix)) {
                                    return attrib.getValue();
                                }
                    }
                }

                currentNode = currentNode.getParentNode();

            } else {
                // The walk ends at the first ancestor that is not an element, such as the Document
                // node, and yields null.
                return null;
            }
        }

        return null;
    }
}
