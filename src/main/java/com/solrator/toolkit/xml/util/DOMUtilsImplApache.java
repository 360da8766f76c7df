package com.solrator.toolkit.xml.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtilsInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.SAXException;

/**
 * This is the implementation of DOMUtilsInterface for the Apache JAXP parser.
 */
public class DOMUtilsImplApache extends DOMUtilsImplBase implements DOMUtilsInterface {

    private static final String REMOVE_IDENTIFIER_METHOD = "removeIdentifier";
    private static final String PUT_IDENTIFIER_METHOD = "putIdentifier";
    private static final String GET_IDENTIFIERS_METHOD = "getIdentifiers";


    // javadoc inherited from DOMUtilsInterface
    public Element schemaValidateSignatureElement(Element signatureDOMElem, String signatureSchemaPrivateLocation,
			String publicSchemaLocation) throws DOMUtilsException {

        // A null element is rejected here, before any parser or schema lookup is done.
        Utils.checkArgForNull(signatureDOMElem, "signatureDOMElem");

        try {
            /* get URI reference to XMLDSig schema*/
            String schemaLocation = IXSILInit.getInitProperty("DOMUtils.SignatureSchema");
            URI schemaURIRef = new URI(schemaLocation);

            /* we now must resolve the possible reference against the location of the ixsil.properties file */
            URI xmldsigSchemaURI = URI.absolutizeURI(IXSILInit.getInitPropertiesURI(), schemaURIRef);

            /* for a URI of scheme 'jar', keep only the scheme and the path */
            String urlProtocol = xmldsigSchemaURI.getScheme();

            // For a jar URI only the scheme and the path are kept; query and fragment are passed
            // as null.
            if("jar".equalsIgnoreCase(urlProtocol)) {
                xmldsigSchemaURI =
                    new URI(xmldsigSchemaURI.getScheme(),
                       null,
                       xmldsigSchemaURI.getPath(),
                       null,
                       null);
            }

            // To keep it simple, we will write the Element to a byte buffer and
            // read it back from there to perform the parsing:
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The element is validated as a serialized copy, so the caller's DOM is never changed;
            // the returned element belongs to a new document.
            serializeElement(signatureDOMElem, baos);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

            XmlDocumentParser parser = new DefaultXmlDocumentParser(0);

            Document verificationDoc; /* for dummy validation */

            try {
		// Nodes are expanded eagerly, so the returned element is a fully built tree rather than a
		// deferred one.
		parser.setDeferNodeExpansion(false);
                if(signatureSchemaPrivateLocation != null) {
                    parser.setSchemaLocations(signatureSchemaPrivateLocation);
                }
            } catch(Exception ex) {
                // The exception is rethrown unchanged, so it reaches the outer handler and is
                // wrapped as DOMUtils.04.
                throw ex;
            }

	    // set up the schema locations
            String schemaLocations = "http://www.w3.org/2000/09/xmldsig#" + " " + xmldsigSchemaURI.toString();
            if(publicSchemaLocation != null) {
                // The public location is appended unchanged, so it must already be one or more
                // namespace and location pairs.
                schemaLocations += " " + publicSchemaLocation;
            }
            parser.setExternalSchemaLocations(schemaLocations) ;

            verificationDoc = parser.parse(bais);

            return verificationDoc.getDocumentElement();

        } catch(Exception ex) {
            throw new DOMUtilsException("DOMUtils.04", ex);
        }
    }



    //javadoc inherited from DOMUtilsInterface
    public void replaceSignatureElement(Element oldSignatureDOMElem, Element newSignatureDOMElem)
        throws DOMUtilsException {

        Utils.checkArgForNull(oldSignatureDOMElem, "oldSigElem");
        Utils.checkArgForNull(newSignatureDOMElem, "newSigElem");

        // The replacement is done in the following way:
        // 1. Get Id-to-Element mappings from the document of the new signature element
        // 2. release the new signature element from its parent
        // 3. put the new signature element in place of the old one
        // 4. restore IDs of 1

        try {
            // Now acquire the ID-to-Element mapping of the document that contains
            // the new signature element. This is needed later to restore the ID-to-Element
            // references which are lost when the signature is released.

            Document oldSigDoc = oldSignatureDOMElem.getOwnerDocument();
            Document newSigDoc = newSignatureDOMElem.getOwnerDocument();

            Enumeration ids = null;

            Hashtable idToElemMapping = new Hashtable();

            Method removeIdentifMethY = null;

            try {
                /* use reflection to access the ID methods of the parser implementation */
                Class parserClassHandle = newSigDoc.getClass();

                Method getIdentifiersMethod = parserClassHandle.getMethod(GET_IDENTIFIERS_METHOD, (Class[]) null);

                // The method is looked up by the PUT_IDENTIFIER_METHOD name, so the loop further
                // down registers the saved ids with the old document instead of removing them.
                removeIdentifMethY = parserClassHandle.getMethod(PUT_IDENTIFIER_METHOD,
                    new Class[]{String.class, Element.class});

                /* extract ID-to-Element mapping */
                if(getIdentifiersMethod != null) {
                    // getElementById is called while the element is still attached, because the
                    // mapping has to be read before the element is detached.
                    ids = (Enumeration) getIdentifiersMethod.invoke(newSigDoc, (Object[]) null);

                    while(ids.hasMoreElements()) {
                        String id = (String) ids.nextElement();
                        idToElemMapping.put(id, newSigDoc.getElementById(id));
                    }
                }

            } catch(Exception ex) {
                // The cause is not attached here, so a missing reflective method is reported only
                // by the code DOMUtils.07.
                throw new DOMUtilsException("DOMUtils.07");
            }

            // Now release the new signature element:
            Node parent = newSignatureDOMElem.getParentNode();

            // The new element has to be removed from its own parent before it is adopted; a null
            // parent fails here and is reported as DOMUtils.05.
            Element tmpNewSigElem = (Element)parent.removeChild(newSignatureDOMElem);

            // Now adopt the new Element into the old document,
            // so that this document owns the element:
            Class oldSigDocHandle = oldSigDoc.getClass();
            Method oldSigDocADOPTNODEMethod = oldSigDocHandle.getMethod("adoptNode",
                new Class[]{Node.class});

            // adoptNode is called by reflection, so the owner document class must expose a public
            // adoptNode(Node) method.
            oldSigDocADOPTNODEMethod.invoke(oldSigDoc, new Object[]{tmpNewSigElem});

            // Now substitute the old sig element:
            parent = oldSignatureDOMElem.getParentNode();

            // The adopted node takes the old element's place, so the old element's parent must not
            // be null.
            parent.replaceChild(tmpNewSigElem, oldSignatureDOMElem);

            // At the end, restore the ID-to-Element references. We have to
            // do this via the special DOMImpl methods as the XML contains attributes
            // of the type "ID" which define the ID-to-Element mapping:

            Enumeration keys = idToElemMapping.keys();
            while(keys.hasMoreElements()) {
                String id = (String) keys.nextElement();
                Element element = (Element) idToElemMapping.get(id);
                // Every saved id is registered again in the document that now owns the element.
                // Ids that resolved to null in the new document were stored as null values, which
                // Hashtable rejects; that failure surfaces as DOMUtils.05.
                removeIdentifMethY.invoke(oldSigDoc, new Object[]{id, element});
            }

        } catch(Exception ex) {
            throw new DOMUtilsException("DOMUtils.05", ex);
        }
    }

    // javadoc inherited from DOMUtilsInterface
    public Document createDocumentFromScratch() {
        try {
            /* access parser implementation by means of its DocumentBuilder */
            Document doc = new DefaultXmlDocumentParser(1).getDocumentBuilder().newDocument();

            return doc;

        } catch(ParserConfigurationException ex) {
            throw new IXSILRuntimeException("Error configuring parser: " + ex.toString());
        } catch(SAXException ex) {
            throw new IXSILRuntimeException("Error configuring SAX parser: " + ex.toString());
        }
    }

    // javadoc inherited from DOMUtilsInterface
    public DocumentTraversal getDocumentTraversal(Document doc) {
        try {
            Utils.checkArgForNull(doc, "doc");

            DOMImplementation docImpl = doc.getImplementation();

            if(!docImpl.hasFeature("Traversal", null)) {
                throw new IXSILRuntimeException("The provided JAXP parser does not support DOM document traversal, as IXSIL requires.");
            }

            return (DocumentTraversal) doc;

        } catch(IXSILRuntimeException rtEx) {
            throw rtEx;
        }
    }

    // javadoc inherited from DOMUtilsInterface
    public Document createDocumentFromXMLInstance(InputStream xmlDocStream, URI baseURI, int validate,
        String schemaLocations, String schemaPublicLocation) throws DOMUtilsException {
        Utils.checkArgForNull(xmlDocStream, "xmlDocStream");

        // The flag is true only when validate is not 0, 1 or 2. Utils.checkArgForCondition decides
        // how that flag is treated.
        boolean validateFlag = (validate != 0) &&
            (validate != 1) &&
            (validate != 2);

        Utils.checkArgForCondition("validate", validateFlag);

        try {
            XmlDocumentParser parser = null;
            parser = new DefaultXmlDocumentParser();

            parser.setValidationMode(validate);

            parser.setSchemaLocations(schemaLocations);
            parser.setExternalSchemaLocations(schemaPublicLocation);
	    // Deferred expansion is switched off, so the returned document is fully expanded.
	    parser.setDeferNodeExpansion( false );

            Document doc = parser.parse(xmlDocStream);

            return doc;

        } catch(Exception ex) {
            throw new DOMUtilsException("DOMUtils.01", ex);
        }
    }


    // javadoc inherited from DOMUtilsInterface
    public void registerID(Document ownerDoc, Element idElem, String idValue) throws DOMUtilsException {
        try {
            Utils.checkArgForNull(ownerDoc, "owningDoc");
            Utils.checkArgForNull(idElem, "candidate");
            Utils.checkArgForNull(idValue, "idValue");

            if(idElem.getOwnerDocument() != ownerDoc) {
                throw new DOMUtilsException("DOMUtils.06");
            }

            Method regIdMethY = null;

            try {
                Class parserClassHandle = ownerDoc.getClass();

                regIdMethY = parserClassHandle.getMethod(PUT_IDENTIFIER_METHOD,
                    new Class[]{String.class, Element.class});

                if(regIdMethY != null) {
                    // An id that is already mapped is left bound to its current element, so the
                    // first registration stays in place.
                    Element existingElem = ownerDoc.getElementById(idValue);
                    if(existingElem != null) {
                        // Any reflection failure makes the method return quietly, with nothing
                        // registered.
                        return; /* element already registered, don't do anything */
                    }

                    regIdMethY.invoke(ownerDoc, new Object[]{idValue, idElem});
                    return;
                }
            } catch(Exception ex) {

                /* an exception occurs e.g. if the document implementation lacks the method.
                 * In this case we can't register IDs and just return
                 */
            }

        } catch(Exception ex) {
            throw ex;
        }
    }

    public void unregisterID(Document ownerDoc, String idValue) throws DOMUtilsException {
        Utils.checkArgForNull(ownerDoc, "owningDoc");
        Utils.checkArgForNull(idValue, "idValue");

        Method removeIdentifMethY = null;

        try {
            Class parserClassHandle = ownerDoc.getClass();

            removeIdentifMethY = parserClassHandle.getMethod(REMOVE_IDENTIFIER_METHOD, new Class[]{String.class});

            // Nothing happens if the id is currently unknown, and every error is swallowed.
            if(removeIdentifMethY == null || ownerDoc.getElementById(idValue) == null) {
                return;
            }

            removeIdentifMethY.invoke(ownerDoc, new Object[]{idValue});

        } catch(Exception ex) {
            return; /* forgive any errors in here */
        }
    }

    // javadoc inherited from DOMUtilsInterface
    public String getCharacterData(Element parentElem) {
        Utils.checkArgForNull(parentElem, "parent");

        StringBuffer strValueBuf = new StringBuffer();
        NodeList child = parentElem.getChildNodes();

        for(int i = 0; i < child.getLength(); i++) {
            // Only direct Text children are counted; CDATA sections and the text of child elements
            // are skipped.
            if(child.item(i).getNodeType() == Node.TEXT_NODE) {
                Text text = (Text) child.item(i);
                if(text.getNodeValue() != null) {
                    strValueBuf.append(text.getNodeValue());
                }
            }
        }
        // An empty result is returned as null, never as "", so callers can tell that no text was
        // present.
        if(strValueBuf.length() == 0) {
            return null; /* return "not present" for this! */
        }

        return strValueBuf.toString();
    }
}
