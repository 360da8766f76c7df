package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

/**
 * Interface for utility functions involving DOM object model.
 */

public interface DOMUtilsInterface {

    /**
     * Validates the freshly isolated &lt;Signature&gt; or &lt;
     * IXSILElementSignature&gt; DOM element against an XML schema.
     * 
     * @param xmlElement               the element to be validated
     * @param schemaLocation           location of the schema
     * @param schemaNamespaceURI       namespace URI of the schema
     * @return                         a DOM Element object
     * @exception DOMUtilsException    a parser or validation error
     */
    public Element schemaValidateSignatureElement(Element xmlElement,
     String schemaLocation, String schemaNamespaceURI) throws DOMUtilsException;

    /**
     * Replaces the &lt;Signature&gt; or &lt;IXSILElementSignature &gt;DOM element
     * with the new element.
     * 
     * @param original                 the original Signature element which should be replaced
     * @param newElement               the new Signature element which will replace the original
     * @exception DOMUtilsException    a parser or validation error
     */

    public void replaceSignatureElement(Element original, Element newElement)
     throws DOMUtilsException;

    /**
     * Returns a new empty Document. No checked exception is declared, so an implementation must
     * report failures with an unchecked exception; DOMUtils relies on this by catching only
     * IXSILRuntimeException.
     */
    public Document createDocumentFromScratch();
    /**
     * Returns the traversal support for the given document, which is then used to create node
     * iterators or tree walkers over it. Like the method above, it declares no checked exception.
     */
    public DocumentTraversal getDocumentTraversal(Document domDoc);
    

    /**
     * 
     * This methods reads an input stream, expecting an XML instance, and creates an associated
     * DOM doc.
     * <P>
     * @param dataStream        InputStream obtained from some external
     * source, e.g. socket or file or HTTP server, containing an XML document
     * @param schemaSource      a URI reference to a schema which is associated with the XML
     * instance
     * @param validation        the validating parsing mode (<CODE>VALIDATION_YES_</CODE>,
     * <CODE>VALIDATION_NO_</CODE>, <CODE>VALIDATION_DYNAMIC_</CODE>)
     * @param enforceTargetNamespace  if its a nonempty string, an exception is thrown if its value is not equal to the
     * schema instance's target namespace
     * @param enforceRootElementName  if its a nonempty string, an exception is thrown if its value is not equal to
     * the document root element
     * @return a DOM model of <CODE>dataStream</CODE>
     * @exception DOMUtilsException   if parsing or schema validation was not successful
     */
    public Document createDocumentFromXMLInstance(InputStream dataStream,
     URI schemaSource, int validation, String enforceTargetNamespace,
     String enforceRootElementName) throws DOMUtilsException;

    /**
     *  @param element                   the element node
     *  @param wantedNamespaceUri        the Namespace of the element we are looking for
     *  @param wantedLocalName           the localName of the element we are looking for
     *  @param order                     order==0 -> the first, order==1 -> the second, ...
     *  @return                          an element of the wanted type
     */
    public Element getChildElementByTagNameNS(Element element,
     String wantedNamespaceUri, String wantedLocalName, int order);


    /**
     *  utility method to be used when a "pure" textual information of an element has to be
     *  extracted.
     *
     *  @param elem               the element for which the textual content has to be extracted
     *  @return                   the text (character data) the element contains
     */
    public String getCharacterData(Element elem);


    /**
     *
     *  @return                   true if the element's namespace and local name match
     *                            <CODE>ns</CODE> and <CODE>loc</CODE>
     */
    public boolean checkExpandedElementName(Element elem, String ns, String loc);


    /**
     *  sets an attribute with the given value on the target element.
     *
     *  @param targetElement      element to which attribute is added
     *  @param nsURI              namespace of attribute
     *  @param attrQName          namespace prefix + colon + attribute name or just attribute name (if no
     *                            qualifying Namespace prefix should be used)
     *  @param attrLocalName      local name of attribute
     *  @param attrValue          the attribute value
     */
    public void setAttribute(Element targetElement, String nsURI, String attrQName,
     String attrLocalName, String attrValue);


    /**
     *  utility method; takes a java.util.List object containing nodes and attributes and returns a
     *  DOM NodeList object containing the very same nodes in the very same order
     *
     *  @return                   a DOM NodeList object containing the very same nodes in the very same
     *                            order
     */
    public NodeList listToNodeList(List l);


    /**
     *  explicitely write the association of ID to element to the ID Table of the
     *  document.
     *  @see DOMUtils
     *  @see org.w3c.dom.Document#getElementById
     *  <BR> It is the DOM user's responsibility to ensure that the ID is unique. (I.e. no
     *  other element in the document does already have this ID registered.)
     *  Unregister elements if they are released / not used any more.
     *
     *  @param doc           document for which the ID to element association shall be registered
     *  @param elem          the element object for the ID respectively
     *  @param ID            the ID the element shall be accessible via (i.e. via "Document.getElementById()")
     */
    public void registerID(Document doc, Element elem, String ID) throws DOMUtilsException;


    /**
     *   unregister the ID to element association from the document
     *   so it will disappear from the document's ID Table
     *
     *   @param doc         the document the ID shall be unregistered from
     *   @param ID          the ID to be unregistered
     */
    public void unregisterID(Document doc, String ID) throws DOMUtilsException;


    /**
     *   Serialize a Document DOM object to a stream.
     */

    public void serializeDocument(Document doc, OutputStream outputStream)
     throws DOMUtilsException;

    /**
     *   Serialize a Document DOM object to a stream using the given encoding.
     */

    public void serializeDocument(Document doc, OutputStream outputStream,
     String encoding) throws DOMUtilsException;


    /**
     *   This method serializes a DOM Element object to a stream.
     *
     *   @param element                      the Element which should be serialized
     *   @param outputStream                 OutputStream the serialization result should be written to
     */
    public void serializeElement(Element element, OutputStream outputStream) throws
     DOMUtilsException;
}
