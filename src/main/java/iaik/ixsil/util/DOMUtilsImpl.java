package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.IntegratedParserConfiguration;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility class with some methods to support DOM processing
 */
public class DOMUtilsImpl implements DOMUtilsInterface
{
    /**
     * Constructor
     * @throws DOMUtilsException If initialization of DOMUtils fails
     */
    public DOMUtilsImpl() throws DOMUtilsException
    {
        // The signature schema is preparsed once here, and every later
        // schemaValidateSignatureElement call validates against it through grammarPool_. A failure
        // makes construction fail.
        initXMLSigSchemaValidator();
    }

    /**
     * Method initXMLSigSchemaValidator performs initialization for schema validation of XML Signature elements.
     */
    protected void initXMLSigSchemaValidator() throws DOMUtilsException
    {
        try
        {
            // Resolve the location of the signature schema relative to the init properties
            URI propURI = new URI(IXSILInit.getInitProperty("DOMUtils.SignatureSchema"));
            // A relative location in the init property is resolved against the URI of the init
            // properties.
            URI absURI = URI.absolutizeURI(IXSILInit.getInitPropertiesURI(), propURI);

            SymbolTable symTab = new SymbolTable(BIG_PRIME_);
            grammarPreparser_ = new XMLGrammarPreparser(symTab);
            grammarPreparser_.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
            grammarPreparser_.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
            grammarPreparser_.setFeature(SAXFEATURE_VALIDATION_, true);
            grammarPreparser_.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
            // The preparser only compiles the grammar, so PSVI and normalized values are not
            // needed here.
            grammarPreparser_.setFeature(FEATURE_INCLUDE_PSVI_NODES_, false);
            grammarPreparser_.setFeature(FEATURE_SCHEMA_NORMALIZED_VALUES_, false);

            grammarPool_ = new XMLGrammarPoolImpl();
            // With this property set, grammars loaded by the preparser are stored in grammarPool_.
            // This includes the extra schemas in schemaValidateSignatureElement, which is why they
            // are later removed from this pool.
            grammarPreparser_.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool_);

            // set error handler
            grammarPreparser_.setErrorHandler(new DOMUtilsXMLErrorHandler());

            // The absolute system ID lets relative references inside the schema resolve against
            // its location.
            XMLInputSource isource = new XMLInputSource(null, absURI.toString(), null);
            grammarPreparser_.preparseGrammar(XMLGrammarDescription.XML_SCHEMA, isource);
        }
        catch (Exception e)
        {
            // Any failure, including a missing property or an unreadable schema, is wrapped in a
            // DOMUtilsException.
            throw new DOMUtilsException("DOMUtils.08", e);
        }
    }

    /**
     * Serializes an XML document to an output stream using UTF-8 encoding
     * @param doc    Document to be serialized
     * @param documentSurface    Output stream to write the serialized XML document
     * @throws DOMUtilsException If serialization fails
     */
    public void serializeDocument(Document doc, OutputStream documentSurface)
        throws DOMUtilsException
    {
        serializeDocument(doc, documentSurface, "UTF-8");
    }

    /**
     * Serializes an XML document to an output stream using a given encoding. The encodings
     * UTF-8, UTF-16, ISO-8859-1 and US-ASCII are mapped to their Java names; any other encoding
     * name is passed to Java unchanged.
     * @param doc    Document to be serialized
     * @param documentSurface    Output stream to write the serialized XML document
     * @param xmlEncoding    Encoding to be used for text output
     * @throws DOMUtilsException If serialization fails
     */
    public void serializeDocument(Document doc, OutputStream documentSurface, String xmlEncoding)
        throws DOMUtilsException
    {
        Utils.checkArgForNull(doc, "doc");
        Utils.checkArgForNull(documentSurface, "documentSurface");
        Utils.checkArgForNull(xmlEncoding, "xmlEncoding");

        Writer writer = null;
        String javaEncoding = null;
        // Encoding names are matched case-insensitively and mapped to Java charset names; for
        // example "utf-8" becomes "UTF8". The XML name goes into the declaration and the Java name
        // into the writer.
        if (xmlEncoding.equalsIgnoreCase("UTF-8"))
            javaEncoding = "UTF8";
        else if (xmlEncoding.equalsIgnoreCase("UTF-16"))
            javaEncoding = "UTF16";
        else if (xmlEncoding.equalsIgnoreCase("ISO-8859-1"))
            javaEncoding = "ISO8859_1";
        else if (xmlEncoding.equalsIgnoreCase("US-ASCII"))
            javaEncoding = "ASCII";
        else
            javaEncoding = xmlEncoding;
            
        try
        {
            OutputFormat format = new OutputFormat();
            format.setLineSeparator(IXSILConstants.NL_);
            // No indentation is added and whitespace text is kept, so the output holds the same
            // character content as the DOM.
            format.setIndenting(false);
            format.setPreserveSpace(true);
            format.setOmitXMLDeclaration(false);
            format.setEncoding(xmlEncoding);
            // An unmapped name that Java does not know makes OutputStreamWriter throw, which is
            // reported as DOMUtils.02.
            writer = new OutputStreamWriter(documentSurface, javaEncoding);
            XMLSerializer serializer = new XMLSerializer(writer, format);
            serializer.serialize(doc);
        }
        catch (Exception e)
        {
            throw new DOMUtilsException("DOMUtils.02", e);
        }
    }

    /**
     * Serializes an element to an output stream using UTF-8 encoding
     * @param elem    Element to be serialized
     * @param elementSurface    Output stream to write the serialized element
     * @throws DOMUtilsException If serialization fails
     */
    public void serializeElement(Element elem, OutputStream elementSurface)
        throws DOMUtilsException
    {
        Utils.checkArgForNull(elem, "elem");
        Utils.checkArgForNull(elementSurface, "elementSurface");

        Writer writer = null;
        try
        {
            OutputFormat format = new OutputFormat();
            format.setLineSeparator(IXSILConstants.NL_);
            format.setIndenting(false);
            format.setPreserveSpace(true);
            // Unlike serializeDocument, no XML declaration is written and the encoding is always
            // UTF-8.
            format.setOmitXMLDeclaration(true);
            format.setEncoding("UTF-8");
            writer = new OutputStreamWriter(elementSurface, "UTF8");
            XMLSerializer serializer = new XMLSerializer(writer, format);
            serializer.serialize(elem);
        }
        catch (Exception e)
        {
            throw new DOMUtilsException("DOMUtils.03", e);
        }
    }

    /**
     * Method schemaValidateSignatureElement serializes the signatureDOMElem and performs
     * schema validation on the serialized form. Additional schemas given by
     * schemaLocationBase and schemaLocations are only used for this validation and
     * removed from the grammar pool afterwards.
     * @param signatureDOMElem    Signature DOM Element to be schema validated
     * @param schemaLocationBase    Location of an additional schema (optional)
     * @param schemaLocations    Pairs of namespace names and schema location hints (optional)
     * @return Parsed and schema-validated Signature element
     * @throws DOMUtilsException    If schema validation fails
     */
    public Element schemaValidateSignatureElement(
       Element signatureDOMElem, String schemaLocationBase, String schemaLocations)
       throws DOMUtilsException
    {
        Utils.checkArgForNull(signatureDOMElem, "signatureDOMElem");
        // An odd number of tokens is rejected here. The loop below takes two tokens per pass and
        // would otherwise run out halfway through a pair.
        Utils.checkArgForCondition(schemaLocations, (!isValidSchemaLocationsArgument(schemaLocations)));

        try
        {
            // Serializing the element alone would drop namespace declarations inherited from its
            // ancestors, so the in-scope ones are copied onto it first. Without them the
            // serialized text could use prefixes it does not declare, and it would fail to parse.
            List newNSDeclAttrs = addInScopeNSDecls(signatureDOMElem);

            ByteArrayOutputStream byteArrOutputStream = new ByteArrayOutputStream();
            serializeElement(signatureDOMElem, byteArrOutputStream);
            byte[] bufSigElem = byteArrOutputStream.toByteArray();
            ByteArrayInputStream byteArrInputStream = new ByteArrayInputStream(bufSigElem);

            // The copied declarations are removed right after serialization, so the caller's
            // element keeps only the declarations it had before this call.
            removeAddedNSDecls(signatureDOMElem, newNSDeclAttrs);           // undo prior changes

            // Make sure only one validation is done at a time.
            synchronized (grammarPreparser_)
            {
                // The lock on grammarPreparser_ covers every change to the shared grammar pool.
                // Extra schemas are added, used and removed inside it, so a concurrent call never
                // validates against another call's extra grammars.
                Vector grammars = new Vector();
                try
                {
                if (schemaLocationBase != null)
                {
                    XMLInputSource isource = new XMLInputSource(null, schemaLocationBase, null);
                    Grammar grammarXMLSchema = grammarPreparser_.preparseGrammar(
                                        XMLGrammarDescription.XML_SCHEMA, isource);
                    grammars.add(grammarXMLSchema);
                }
                if (schemaLocations != null)
                {
                    // schemaLocations argument is a String with a sequence of paired URIs.
                    // The first member of the pair is a namespace name, and the second member
                    // of the pair is a hint of the location of a schema that describes that namespace.
                    for (StringTokenizer st = new StringTokenizer(schemaLocations, " "); st.hasMoreTokens(); )
                    {
                        // The namespace member of each pair is not used; each location is
                        // preparsed on its own.
                        st.nextToken();                         // Ignore namespace
                        String uri = st.nextToken();
                        XMLInputSource isource = new XMLInputSource(null, uri, null);
                        Grammar grammarXMLSchema = grammarPreparser_.preparseGrammar(
                                            XMLGrammarDescription.XML_SCHEMA, isource);
                        grammars.add(grammarXMLSchema);
                    }
                }

                // Each parse gets a new symbol table but shares grammarPool_, so the parser finds
                // the preparsed signature schema and any extra schemas without loading them again.
                IntegratedParserConfiguration config = new IntegratedParserConfiguration(new SymbolTable(BIG_PRIME_),
                                                                    grammarPool_);

                // set additional parser features before parsing could start
                config.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
                config.setFeature(SAXFEATURE_VALIDATION_, true);
                config.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
                // Unlike the preparser, this parser adds PSVI information to the nodes it builds.
                config.setFeature(FEATURE_INCLUDE_PSVI_NODES_, true);
                config.setFeature(FEATURE_SCHEMA_NORMALIZED_VALUES_, false);

                // Set error handler
                config.setErrorHandler(new DOMUtilsXMLErrorHandler());

                DOMParser parser = new DOMParser(config);
                parser.setFeature(FEATURE_INCLUDE_IGNORABLE_WHITESPACE_, true);
                // Deferred expansion is off, so the parser builds the full DOM during parse.
                parser.setFeature(FEATURE_DEFER_NODE_EXPANSION_, false);

                // The bytes were written by serializeElement in UTF-8, so they are read back with
                // that encoding. Changing one side requires changing the other.
                XMLInputSource isource = new XMLInputSource(null, null, null, byteArrInputStream, "UTF-8");
                // Perform validation.
                parser.parse(isource);

                Element elem = parser.getDocument().getDocumentElement();

                // The reparsed element carries the copied declarations too. removeAddedNSDecls
                // matches by attribute name, so the same list works here even though this element
                // belongs to another document.
                removeAddedNSDecls(elem, newNSDeclAttrs);       // undo prior changes

                // The returned element belongs to the document built by the parser, not to the
                // document of signatureDOMElem.
                return elem;
                }
                finally
                {
                    // Only the grammars added by this call are removed. The signature schema preparsed
                    // in the constructor stays in the pool for the next call.
                    for (int idx=0; idx<grammars.size(); idx++)
                    {
                        Grammar g = (Grammar)(grammars.get(idx));
                        grammarPool_.removeGrammar(g.getGrammarDescription());
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new DOMUtilsException("DOMUtils.04", e);
        }
    }

    /**
     * Method isValidSchemaLocationsArgument checks whether the schemaLocations is null
     * or consists of an even number of space separated tokens (pairs of namespace
     * name and schema location).
     * @param schemaLocations    The value to verify
     * @return True if the form is right, false if not
     */
    protected boolean isValidSchemaLocationsArgument(String schemaLocations)
    {
        if (schemaLocations == null)
           return true;
        // Only single spaces act as separators, and runs of spaces count as one. For example, "ns
        // a.xsd" gives true, while "ns" and "ns1 a.xsd ns2" give false.
        for (StringTokenizer st = new StringTokenizer(schemaLocations, " "); st.hasMoreTokens(); )
        {
           st.nextToken();
           if (!st.hasMoreTokens())
              return false;

           st.nextToken();
        }
        return true;
    }

    /**
     * Replaces "oldSigElem" element by "newSigElem" in the document where
     * "oldSigElem" resides, keeping the IDs registered in the document of "newSigElem".
     */
    public void replaceSignatureElement(Element oldSigElem, Element newSigElem) throws DOMUtilsException
    {
        Utils.checkArgForNull(oldSigElem, "oldSigElem");
        Utils.checkArgForNull(newSigElem, "newSigElem");
        try
        {
            // Both documents must be Xerces DocumentImpl. Any other implementation fails the cast
            // and is reported as DOMUtils.05.
            DocumentImpl oldOwningDoc = (DocumentImpl) oldSigElem.getOwnerDocument();
            DocumentImpl newOwningDoc = (DocumentImpl) newSigElem.getOwnerDocument();

            // Remember the IDs registered in the new document
            Enumeration enumIds = newOwningDoc.getIdentifiers();
            // The IDs of the new document are copied before the element moves and registered in
            // the old document afterwards, so ID lookups there find the elements that came with
            // newSigElem. All IDs of the new document are copied, including any that refer to
            // elements outside newSigElem.
            Hashtable idHash = new Hashtable();
            while (enumIds.hasMoreElements())
            {
                String idName = (String) enumIds.nextElement();
                idHash.put(idName, newOwningDoc.getIdentifier(idName));
            }

            // newSigElem is detached before adoption, so both newSigElem and oldSigElem must have
            // a parent node.
            Element adoptedSigElem = (Element) newSigElem.getParentNode().removeChild(newSigElem);
            oldOwningDoc.adoptNode(adoptedSigElem);

            oldSigElem.getParentNode().replaceChild(adoptedSigElem, oldSigElem);

            // Register the remembered IDs in the old document
            enumIds = idHash.keys();
            while (enumIds.hasMoreElements())
            {
                String idName = (String) enumIds.nextElement();
                oldOwningDoc.putIdentifier(idName, (Element) idHash.get(idName));
            }
        }
        catch (Exception e)
        {
            throw new DOMUtilsException("DOMUtils.05", e);
        }
    }

    /**
     * Creates an empty XML document
     * @return Empty XML document
     */
    public Document createDocumentFromScratch()
    {
        return new DocumentImpl();
    }

    /**
     * Returns an object implementing DocumentTraversal
     * @param doc    Document which should implement DocumentTraversal
     * @return Object of implementing DocumentTraversal
     */
    public DocumentTraversal getDocumentTraversal(Document doc)
    {
        Utils.checkArgForNull(doc, "doc");
        // Only Xerces DocumentImpl is accepted, because the result is simply doc cast to
        // DocumentTraversal.
        Utils.checkArgForCondition("doc", (!(doc instanceof DocumentImpl)));      // only one impl supporting DocumentTraversal
        return (DocumentTraversal) doc;
    }

    /**
     * Create an XML document representing the content of the given XML document.
     * @param xmlDocStream    An xml document stream
     * @param xmlDocURI    System URI of the document (optional)
     * @param validate    Specifies the manner of validation to be used:
     *                    - 0: validation against a schema which will always be used.
     *                    - 1: no validation should be done - ignore schemas.
     *                    - 2: dynamic validation. If a schema is found, full validation
     *                    will be performed, but it will be silently ignored if no schema can
     *                    be found.
     * @param noNamespaceSchemaLocation    Specifies the no namespace schema location hint (optional)
     * @param schemaLocation    Specifies the schema location hint (optional)
     * @return Document DOM Document containing the DOM representation of the XML instance
     * @throws DOMUtilsException  If an exception occurs
     */
    public Document createDocumentFromXMLInstance(InputStream xmlDocStream, URI xmlDocURI, int validate,
                String noNamespaceSchemaLocation, String schemaLocation) throws DOMUtilsException
    {
        Utils.checkArgForNull(xmlDocStream, "xmlDocStream");
        Utils.checkArgForCondition("validate", (((validate != 0) && (validate != 1) &&
                    (validate != 2))));

        try
        {
            DOMParser parser = new DOMParser();

            // Set parser based on validation value
            if (validate == 0)                  // full validation
            {
              parser.setFeature(SAXFEATURE_VALIDATION_, true);
              parser.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
            }
            else if (validate == 2)             // dynamic validation
            {
              parser.setFeature(FEATURE_DYNAMIC_VALIDATION_, true);
            }
            else if (validate == 1)             // no validation
            {
              parser.setFeature(SAXFEATURE_VALIDATION_, false);
            }
            else                        // Unhandled flag value
            {
              throw new IXSILRuntimeException("IXSILRuntime.01");
            }

            // Parsing continues after a fatal error unless the error handler throws.
            // DOMUtilsSAXErrorHandler throws fatal errors unless the reportFatalErrors property is
            // "false".
            parser.setFeature(FEATURE_CONTINUE_AFTER_FATALERROR_, true);
            parser.setErrorHandler(new DOMUtilsSAXErrorHandler());
            parser.setFeature(FEATURE_INCLUDE_IGNORABLE_WHITESPACE_, true);
            parser.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
            // Entity references are expanded in place instead of kept as EntityReference nodes,
            // and external entities are not read.
            parser.setFeature(FEATURE_CREATE_ENTITY_REF_NODES_, false);
            parser.setFeature(SAXFEATURE_EXTERNAL_GENERAL_ENTITIES_, false);
            parser.setFeature(SAXFEATURE_EXTERNAL_PARAMETER_ENTITIES_, false);
            parser.setFeature(FEATURE_DEFER_NODE_EXPANSION_, false);
            parser.setFeature(FEATURE_INCLUDE_PSVI_NODES_, true);
            parser.setFeature(FEATURE_SCHEMA_NORMALIZED_VALUES_, false);

            // Before validating (i.e. parsing), set the schema location hints when relevant
            if (noNamespaceSchemaLocation != null)
                parser.setProperty(PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION_, noNamespaceSchemaLocation);
            // Schema location hints must be set before parse. Each one is set only when given;
            // otherwise the parser's own setting remains.
            if (schemaLocation != null)
                parser.setProperty(PROPERTY_EXTERNAL_SCHEMALOCATION_, schemaLocation);

            InputSource isource = new InputSource(xmlDocStream);
            // With a system ID, relative URIs met while parsing, such as schema location hints in
            // the document, resolve against xmlDocURI.
            if (xmlDocURI != null)
                isource.setSystemId(xmlDocURI.toString());

            // Perform validation and retrieve DOM.
            parser.parse(isource);
            return parser.getDocument();
        }
        catch (Exception e)
        {
            throw new DOMUtilsException("DOMUtils.01", e);
        }
    }

    /**
     * Retrieves the N'th occurance of a child element of the parent node with the given namespace and localname.
     * @param parent    The node to search for the element
     * @param namespace    The namespace to match (null == no namespace)
     * @param localname    The tag of the element to get
     * @param instance    The N'th element to return, starting at 1
     * @return The N'th element found with the specified namespace and name or null if no matching
     * element was found
     */
    public Element getChildElementByTagNameNS(Element parent, String namespace, String localname, int instance)
    {
        Utils.checkArgForNull(parent, "parent");
        Utils.checkArgForNull(localname, "localName");
        Utils.checkArgForCondition("instance", (instance < 1));

        // Only direct children are searched. For example, with three matching children, instance 2
        // returns the second and instance 4 returns null.
        int currentcount = 0;
        Element result = null;
        NodeList nodes = parent.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                if (checkExpandedElementName((Element) n, namespace, localname))
                {
                    result = (Element) n;
                    if (++currentcount == instance)
                        break;
                }
            }
        }

        // result holds the last match seen, so it is cleared when fewer than instance matches
        // exist.
        if (currentcount < instance)
            result = null;
        return result;
    }

    /**
     * Returns the concatenated values of all text child nodes of the given parent element,
     * in document order.
     * @param parent    The parent element of the text
     * @return A new string representing this text or null if no text was found
     */
    public String getCharacterData(Element parent)
    {
        Utils.checkArgForNull(parent, "parent");
        StringBuffer result = new StringBuffer();
        NodeList nodes = parent.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++)
        {
            // Check for text node
            if (nodes.item(i).getNodeType() == Node.TEXT_NODE)
            {
                Text node = (Text) nodes.item(i);
                if (node.getNodeValue() != null)
                    result.append(node.getNodeValue());
            }
        }

        if (result.length() == 0)
            return null;
        else
            return result.toString();
    }

    /**
     * This method checks the combination of the namespace and the element name.
     * @param elem    The element to check.
     * @param namespace    The namespace to match.
     * @param localname    The element name (must not contain a prefix).
     * @return True, if the element has the given localname and belongs to
     * the specified namespace.
     */
    public boolean checkExpandedElementName(Element elem, String namespace, String localname)
    {
        Utils.checkArgForNull(elem, "element");
        Utils.checkArgForNull(localname, "localName");

        // The namespace comes from getNamespaceOfElement, which also honours xmlns attributes when
        // the DOM has no namespace information.
        String elemNamespace = getNamespaceOfElement(elem);
        String elemLocalname = elem.getLocalName();
        // Elements created without namespace support have a null local name and never match.
        if (!localname.equals(elemLocalname))
        {
            return false;
        }

        // A null namespace matches only elements without a namespace; a non-null one needs an
        // exact string match.
        if (namespace == null)
        {
            if (elemNamespace == null)
                return true;
            else
                return false;
        }
        else
        {
            return namespace.equals(elemNamespace);
        }
    }

    /**
     * Sets, changes or removes an attribute - depending on all arguments.
     * The qualified name of a newly created attribute is the prefix followed by the localname.
     * @param element    The element to process
     * @param namespace    The attribute's namespace (null == no namespace)
     * @param prefix    The attribute's prefix including the trailing ":", or an empty string
     * @param localname    The attribute's localname (without any prefix)
     * @param value    Set a specific value or remove the attribute if null
     */
    public void setAttribute(Element element, String namespace, String prefix, String localname, String value)
    {
        Utils.checkArgForNull(element, "element");
        Utils.checkArgForNull(prefix, "namespacePrefix");
        // prefix is either empty or ends in ":". For example, "ds:" and "Id" give the qualified
        // name "ds:Id".
        Utils.checkArgForCondition("namespacePrefix", ((prefix.length() > 0) && !prefix.endsWith(":")));
        Utils.checkArgForNull(localname, "localName");

        // Lookup is by namespace and local name, so an existing attribute keeps its prefix and
        // only its value changes. A null value with no existing attribute changes nothing.
        Attr a = element.getAttributeNodeNS(namespace, localname);
        if (a == null)
        {
            // Create a new XML attribute node and append.
            if (value == null)
                return;
            a = element.getOwnerDocument().createAttributeNS(namespace, (prefix + localname));
            element.setAttributeNodeNS(a);
            a.setValue(value);
            return;
        }
        if (value == null)
        {
            element.removeAttributeNode(a);
            return;
        }
        a.setValue(value);
    }

    /**
     * Translates a list to a NodeList
     * @param list    The list to translate
     * @return A NodeList equivalent to the argument list
     */
    public NodeList listToNodeList(List list)
    {
        // The node list wraps the given list without copying, so later changes to the list show
        // through. A null list gives an empty node list.
        return new NodeListImpl(list);
    }

    /**
     * Method registerID registers an ID value which targets the given element. ID values
     * are scoped within a document. If the ID value is already registered, nothing
     * is changed and no exception is thrown.
     * @param owningDoc the target document
     * @param candidate the element to be identified by the ID
     * @param idValue an ID to register
     * @throws DOMUtilsException  If an exception occurs
     */
    public void registerID(Document owningDoc, Element candidate, String idValue)
       throws DOMUtilsException
    {
        Utils.checkArgForNull(owningDoc, "owningDoc");
        Utils.checkArgForNull(candidate, "candidate");
        Utils.checkArgForNull(idValue, "idValue");

        try
        {
            // The element must belong to owningDoc, and only Xerces DocumentImpl documents can
            // hold IDs here.
            if (candidate.getOwnerDocument() != owningDoc)
               throw new DOMUtilsException("DOMUtils.06");

            if (!(owningDoc instanceof DocumentImpl))
            {
                throw new DOMUtilsException("DOMUtils.07");       // This one is not Xerces
            }

            DocumentImpl xercesDoc = (DocumentImpl) owningDoc;

            // An ID already registered is kept, even when it refers to an element other than
            // candidate.
            if (xercesDoc.getIdentifier(idValue) != null)  // Already registered
               return;

            xercesDoc.putIdentifier(idValue, candidate);
        }
        catch (DOMUtilsException e)
        {
            throw e;
        }
    }

    /**
     * Removes a registered ID which is designated by the given idValue.
     * @param owningDoc    The document which contains the ID
     * @param idValue    The registered ID to remove
     * @throws DOMUtilsException If an exception occurs
     */
    public void unregisterID(Document owningDoc, String idValue) throws DOMUtilsException
    {
        Utils.checkArgForNull(owningDoc, "owningDoc");
        Utils.checkArgForNull(idValue, "idValue");
        try
        {
            if (!(owningDoc instanceof DocumentImpl))
            {
                throw new DOMUtilsException("DOMUtils.07");       // This one is not Xerces
            }

            DocumentImpl xercesDoc = (DocumentImpl) owningDoc;

            // Removing an ID that is not registered does nothing.
            if (xercesDoc.getIdentifier(idValue) == null)  // Not registered
               return;

            xercesDoc.removeIdentifier(idValue);
        }
        catch (DOMUtilsException e)
        {
            throw e;
        }
    }

    /**
     * Retrieves the namespace of the given element.
     * @param el The element to check.
     * @return The namespace of the given element (null if no namespace has been assigned)
     */
    protected String getNamespaceOfElement(Element el)
    {
        Utils.checkArgForNull(el, "element");
        // first, check for "real" namespaces
        String ns = el.getNamespaceURI();
        if (ns != null)
            return ns;

        // In some parsers (e.g. Xerces) attributes with name "xmlns"
        // or "xmlns:*" are not interpreted as namespace nodes if
        // namespaces are disabled. We have to check this case manually
        String result = null;
        // This fallback applies when the DOM holds no namespace URI, and the nearest element
        // declaring the matching name decides, starting with el itself. An unprefixed element
        // takes the nearest "xmlns" attribute; a prefixed one takes the nearest "xmlns:" plus its
        // prefix.
        String prefix = el.getPrefix();
        boolean namespaceIsSet = prefix != null;

        // The walk stops at the first non-element node, normally the Document.
        for (Node node = el; node != null && node.getNodeType() == Node.ELEMENT_NODE;
            node = node.getParentNode())
        {
            NamedNodeMap atts = ((Element) node).getAttributes();

            for (int i = 0; i < atts.getLength(); i++)
            {
                Attr attr = (Attr) atts.item(i);
                String attrName = attr.getNodeName();

                // Attribute names are compared case-insensitively, but the prefix after "xmlns:"
                // is compared case-sensitively.
                if (!namespaceIsSet && attrName.toLowerCase().equals("xmlns"))
                {
                    result = attr.getValue();
                    // An empty xmlns value undeclares the default namespace, so it yields null.
                    return ("".equals(result)) ? null : result;
                }
                if (namespaceIsSet && attrName.toLowerCase().startsWith("xmlns:"))
                {
                    // We have to check prefix for being mapped to current namespace
                    // attr name "xmlns:"
                    String nsPrefix = attrName.substring(6);
                    if (nsPrefix.equals(prefix))
                        return attr.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Method : addInScopeNSDecls()<p>
     * Changes passed in elem Element by adding all in scope namespace declarations
     * as attributes, unless elem already has a declaration of the same name.
     * @param elem The element to change
     * @return List of added Attr's
     */
    protected List addInScopeNSDecls(Element elem)
    {
        Utils.checkArgForNull(elem, "elem");

        Iterator nsDeclAttrsEnum = getInScopeNSDecls(elem).iterator();

        HashMap nsAttrs;

        NamedNodeMap attrsList = elem.getAttributes();
        nsAttrs = new HashMap(attrsList.getLength());
        // Any attribute whose name starts with "xmlns" counts as a declaration, keyed by its
        // qualified name such as "xmlns" or "xmlns:ds".
        for (int i = 0; i < attrsList.getLength(); i++)
        {
            if (attrsList.item(i).getNodeName().startsWith("xmlns"))
                nsAttrs.put(attrsList.item(i).getNodeName(), attrsList.item(i));
        }

        HashMap newAttrs = new HashMap();
        while (nsDeclAttrsEnum.hasNext())
        {
            Attr currentInScopeDecl = (Attr) nsDeclAttrsEnum.next();

            // Check whether elem already has NS declarations. If so, leave them, don't overwrite!
            if (nsAttrs.get(currentInScopeDecl.getNodeName()) == null)
            {
                // Declarations elem already has are never overwritten and never listed, so
                // removeAddedNSDecls leaves them in place.
                elem.setAttributeNS("http://www.w3.org/2000/xmlns/",
                            currentInScopeDecl.getNodeName(), currentInScopeDecl.getNodeValue());
                newAttrs.put(currentInScopeDecl.getNodeName(), currentInScopeDecl);
            }
        }

        // The list holds the ancestor Attr nodes, not the attributes created on elem; only their
        // names are used later.
        return new ArrayList(newAttrs.values());
    }

    /**
     * Method : removeAddedNSDecls()<p>
     * Removes namespace declarations added by addInScopeNSDecls().
     * @param elem The element to change
     * @param addedNSDeclAttrs the Attrs to remove
     */
    protected void removeAddedNSDecls(Element elem, List addedNSDeclAttrs)
    {
        HashMap nsAttrs;

        NamedNodeMap attrsList = elem.getAttributes();
        nsAttrs = new HashMap(attrsList.getLength());
        for (int i = 0; i < attrsList.getLength(); i++)
        {
            if (attrsList.item(i).getNodeName().startsWith("xmlns"))
                nsAttrs.put(attrsList.item(i).getNodeName(), attrsList.item(i));
        }

        // Names not present on elem are skipped, so the list may come from another element with
        // the same declarations.
        for (int i = 0; i < addedNSDeclAttrs.size(); i++)
        {
            Attr currentInScopeDecl = (Attr) (nsAttrs.get
                        ((((Attr) (addedNSDeclAttrs.get(i))).getNodeName())));
            if (currentInScopeDecl != null)
                (currentInScopeDecl.getOwnerElement()).removeAttributeNode(currentInScopeDecl);
        }
    }

    /**
     * Method : getInScopeNSDecls()<p>
     * Returns a List of all attributes whose name starts with "xmlns" on elem and its
     * ancestor elements, where declarations closer to elem override those of the same
     * name further up.
     * @param elem The Element to work from
     * @return a List of the namespace declaration Attr's in scope of elem
     */
    protected List getInScopeNSDecls(Element elem)
    {
        Map decls = new HashMap();
        List eltAncestors = new ArrayList();

        for (Node node = elem; node != null && node.getNodeType() == Node.ELEMENT_NODE;
            node = node.getParentNode())
        {
            eltAncestors.add(node);
        }
        // Ancestors are visited from the outermost down to elem, so a nearer declaration of the
        // same name replaces an outer one. For example, root xmlns:a="x" and child xmlns:a="y"
        // give "y".
        for (int i = eltAncestors.size() - 1; i >= 0; i--)
        {
            NamedNodeMap atts = ((Element) eltAncestors.get(i)).getAttributes();

            for (int j = 0; j < atts.getLength(); j++)
            {
                Attr attr = (Attr) atts.item(j);

                if (attr.getNodeName().startsWith("xmlns"))      // also allow for weird ones
                    decls.put(attr.getNodeName(), attr);
            }
        }
        // The order of the returned list is unspecified.
        return new ArrayList(decls.values());
    }

    /*
     * Internal-use-only Classes
     */
    protected class NodeListImpl implements NodeList
    {
        public List list_;

        /**
         * Constructor
         * @param list    List of Nodes
         */
        public NodeListImpl(List list)
        {
            this.list_ = list;
            if (this.list_ == null)
              this.list_ = new ArrayList();
        }

        /**
         * Returns the size of this node list
         * @return Size of this node list
         */
        public int getLength()
        {
            return list_.size();
        }

        /**
         * Returns the idx'th node within this node list
         * @param idx    Index of the node to retrieve
         * @return idx'th node within this node list, or null if idx is not valid
         */
        public Node item(int idx)
        {
            // Out-of-range indexes give null rather than an exception, as NodeList requires.
            if ((idx < 0) || (idx >= list_.size()))
                return null;

            return (Node) list_.get(idx);
        }
    }

    protected class DOMUtilsSAXErrorHandler implements ErrorHandler
    {
        /**
         * Warning
         */
        public void warning(SAXParseException e) throws SAXException
        {
            report("DOMUtils.ErrorHandler.reportWarnings", e);
        }

        /**
         * Error
         */
        public void error(SAXParseException e) throws SAXException
        {
            report("DOMUtils.ErrorHandler.reportErrors", e);
        }

        /**
         * Fatal error
         */
        public void fatalError(SAXParseException e) throws SAXException
        {
            report("DOMUtils.ErrorHandler.reportFatalErrors", e);
        }

        /**
         * Method performs reporting.
         * @param errorType    Name of the init property controlling this kind of report
         * @param e    The SAX Parser exception
         */
        protected void report(String errorType, SAXParseException e) throws SAXException
        {
          // Check whether the init property decides about throwing the exception
          String errorPropertyVal = null;
          // The policy depends on the init property. "true" throws and "false" only logs. Any
          // other value, a missing property or a failed lookup logs and throws only fatal errors.
          // Logging happens only while the debug log is on.
          boolean logOnError = true;

          try
          {
              errorPropertyVal = IXSILInit.getInitProperty(errorType);
              // Check whether property value is either true or false
              logOnError = ("true".equals(errorPropertyVal) || "false".equals(errorPropertyVal));
          }
          catch (Exception ignore)
          {
              logOnError = false;
          }

          if (logOnError)
          {
              if (IXSILInit.getPrintDebugLog())
                  printError(errorType, e);
          }
          else
          {
              // Without a valid property, only fatal errors are thrown
              if (IXSILInit.getPrintDebugLog())
                  printError(errorType, e);
              if ("DOMUtils.ErrorHandler.reportFatalErrors".equals(errorType))
                  throw e;
          }
          // This is reached only when the property reads "true"; the other branch has already
          // thrown fatal errors and let the rest pass.
          if ("true".equals(errorPropertyVal))
            throw e;
        }

        /**
         * Prints the error details to the debug log.
         * errorType can be: "DOMUtils.ErrorHandler.reportFatalErrors"
         *   or "DOMUtils.ErrorHandler.reportWarnings" or "DOMUtils.ErrorHandler.reportErrors"
         */
        protected void printError(String errorType, SAXParseException e)
        {
            if ("DOMUtils.ErrorHandler.reportWarnings".equals(errorType))
                IXSILInit.getDebugLogPrintStream().print("Warning");
            else if ("DOMUtils.ErrorHandler.reportErrors".equals(errorType))
                IXSILInit.getDebugLogPrintStream().print("Error");
            else
                IXSILInit.getDebugLogPrintStream().print("Fatal Error");
            IXSILInit.getDebugLogPrintStream().println(" processing XML data:");

            String systemId = e.getSystemId();
            IXSILInit.getDebugLogPrintStream().println("  System ID: " + systemId);
            IXSILInit.getDebugLogPrintStream().println("  Line no: " + e.getLineNumber());
            IXSILInit.getDebugLogPrintStream().println("  Column no: " + e.getColumnNumber());
            IXSILInit.getDebugLogPrintStream().println("  Message: " + e.getMessage());
            IXSILInit.getDebugLogPrintStream().flush();
        }

    }

    /*
     * Implementation of XMLErrorHandler interface
     * Used with Xerces validating parser
     */
    protected class DOMUtilsXMLErrorHandler implements XMLErrorHandler
    {
      /** Warning. */
      protected static final int WARNING_ = 1;

      /** Error. */
      protected static final int ERROR_ = 2;

      /** Fatal error. */
      protected static final int FATAL_ = 3;

      /**
       * Warning
       */
      public void warning(String domain, String key, XMLParseException e) throws XNIException
      {
          if (report("DOMUtils.ErrorHandler.reportWarnings", e, WARNING_))
            throw (e);
      }

      /**
       * Error
       */
      public void error(String domain, String key, XMLParseException e) throws XNIException
      {
          if (report("DOMUtils.ErrorHandler.reportErrors", e, ERROR_))
            throw (e);
      }

      /**
       * Fatal error
       */
      public void fatalError(String domain, String key, XMLParseException e) throws XNIException
      {
          if (report("DOMUtils.ErrorHandler.reportFatalErrors", e, FATAL_))
            throw (e);
      }

      /**
       * Method performs reporting
       * @param errorType    Name of the init property controlling this kind of report
       * @param e    The validator exception to report
       * @param severity    Severity level
       * @return True if the exception should be thrown, else false
     */
    protected boolean report(String errorType, XMLParseException e, int severity)
    {
      // Check whether the init property decides about throwing the exception
      String errorPropertyVal = null;
      // This uses the same policy as DOMUtilsSAXErrorHandler.report, but the decision is returned
      // and the caller throws.
      boolean logOnError = true;

      try
      {
          errorPropertyVal = IXSILInit.getInitProperty(errorType);
          // Check whether property value is either true or false
          logOnError = ("true".equals(errorPropertyVal) || "false".equals(errorPropertyVal));
      }
      catch (Exception ignore)
      {
          logOnError = false;
      }

      if (logOnError)
      {
          if (IXSILInit.getPrintDebugLog())
              printException(e, severity);
          return ("true".equals(errorPropertyVal));
      }
      else
      {
          // Without a valid property, only fatal errors are thrown
          if (IXSILInit.getPrintDebugLog())
              printException(e, severity);
          return (severity == FATAL_);
      }
    }

    /**
     * Method printException prints the exception details to the debug log.
     * @param e    The exception to print
     * @param severity    Severity level
     */
    protected void printException(XMLParseException e, int severity)
    {
        // Any other severity prints no label before the rest of the message.
        switch (severity)
        {
        case WARNING_:
            IXSILInit.getDebugLogPrintStream().print("Warning");
            break;

        case ERROR_:
            IXSILInit.getDebugLogPrintStream().print("Error");
            break;

        case FATAL_:
            IXSILInit.getDebugLogPrintStream().print("Fatal Error");
            break;
        }
        IXSILInit.getDebugLogPrintStream().println(" processing XML data:");

        String systemId = e.getExpandedSystemId();
        IXSILInit.getDebugLogPrintStream().println("  System ID: " + systemId);
        IXSILInit.getDebugLogPrintStream().println("  Line no: " + e.getLineNumber());
        IXSILInit.getDebugLogPrintStream().println("  Column no: " + e.getColumnNumber());
        IXSILInit.getDebugLogPrintStream().println("  Message: " + e.getMessage());
        IXSILInit.getDebugLogPrintStream().flush();

    }

  }

    // SAX2 and Xerces Features and Properties
    protected static final String SAXFEATURE_VALIDATION_ =
       "http://xml.org/sax/features/validation";
    protected static final String SAXFEATURE_NAMESPACE_PROCESSING_ =
        "http://xml.org/sax/features/namespaces";
    protected static final String SAXFEATURE_EXTERNAL_GENERAL_ENTITIES_ =
        "http://xml.org/sax/features/external-general-entities";
    protected static final String SAXFEATURE_EXTERNAL_PARAMETER_ENTITIES_ =
        "http://xml.org/sax/features/external-parameter-entities";
    protected static final String FEATURE_SCHEMA_VALIDATION_ =
        "http://apache.org/xml/features/validation/schema";
    protected static final String FEATURE_DYNAMIC_VALIDATION_ =
        "http://apache.org/xml/features/validation/dynamic";
    protected static final String FEATURE_SCHEMA_NORMALIZED_VALUES_ =
        "http://apache.org/xml/features/validation/schema/normalized-value";
    protected static final String FEATURE_CONTINUE_AFTER_FATALERROR_ =
        "http://apache.org/xml/features/continue-after-fatal-error";
    protected static final String FEATURE_INCLUDE_IGNORABLE_WHITESPACE_ =
        "http://apache.org/xml/features/dom/include-ignorable-whitespace";
    protected static final String FEATURE_CREATE_ENTITY_REF_NODES_ =
        "http://apache.org/xml/features/dom/create-entity-ref-nodes";
    protected static final String FEATURE_DEFER_NODE_EXPANSION_ =
        "http://apache.org/xml/features/dom/defer-node-expansion";
    protected static final String FEATURE_INCLUDE_PSVI_NODES_ =
        "http://apache.org/xml/features/validation/schema/augment-psvi";
    protected static final String PROPERTY_EXTERNAL_SCHEMALOCATION_ =
        "http://apache.org/xml/properties/schema/external-schemaLocation";
    protected static final String PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION_ =
        "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

    // Size of the symbol tables
    protected static final int BIG_PRIME_ = 2039;

    // Grammar pool and preparser used for validation of XML signature elements
    protected XMLGrammarPreparser grammarPreparser_;
    /**
     * Holds the signature schema for the lifetime of this object. Extra grammars stay only for one
     * schemaValidateSignatureElement call, under the lock on grammarPreparser_.
     */
    protected XMLGrammarPoolImpl grammarPool_;

}
