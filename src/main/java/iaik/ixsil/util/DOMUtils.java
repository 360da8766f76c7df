package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.init.IXSILInit;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

/**
 * Class which wraps access to a class implementing the DOMUtilsInterface. The name of the
 * implementing Java class is read from the init property <CODE>DOMUtils.ImplementingClass</CODE>.
 * 
 * @see         DOMUtilsInterface
 */

public class DOMUtils {

    /** 
     * To be used in calls to createDocumentFromXMLInstance():
     * 
     * validation of the passed document is set to "on". With "on", the incoming document is not merely
     * analyzed for well-formedness, but also is checked for its adherence to the constraints the 
     * schema places on the document (e.g. default values, typing, content models, etc)
     */
    public static final int VALIDATION_YES_ = 0;

    /**
     * To be used in calls to createDocumentFromXMLInstance():
     *
     * validation of the passed document is set to "off". With "off", the parser analyzes the document
     * only with respect to its well-formedness. Notably, it does not check for its adherence
     * to the schema constraints imposed on the document.
     */
    public static final int VALIDATION_NO_ = 1;

    /**
     * To be used in calls to createDocumentFromXMLInstance():
     *
     * like <CODE>VALIDATION_YES_</CODE>  with the exception that the associated grammar need not be
     * explicitly supplied: it is obtained by the parser at runtime
     */
    public static final int VALIDATION_DYNAMIC_ = 2;

    /**
     * Reference to object that implements the actual functionality of this utility interface
     */
    protected static DOMUtilsInterface implementation = null;

    //
    // wrapper methods
    //

    /**
     * see documentation in DOMUtilsInterface
     * 
     * @see DOMUtilsInterface#schemaValidateSignatureElement
     */
    public static Element schemaValidateSignatureElement(Element signatureElement,
     String schemaLocation, String schemaNamespaceURI
     ) throws DOMUtilsException {
        try {
            // The implementation is created on first use, so the DOMUtils.ImplementingClass init
            // property must be readable before any wrapper is first called.
            if (implementation == null) instantiateImplClass();
            return implementation.schemaValidateSignatureElement(signatureElement, schemaLocation, schemaNamespaceURI);
        } catch (DOMUtilsException e) {
            // Only DOMUtilsException is caught, and it is rethrown unchanged; the unchecked
            // instantiation error passes through as well.
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#replaceSignatureElement
     */
    public static void replaceSignatureElement(Element originalSignatureElement,
     Element newSignatureElement) throws DOMUtilsException {
        try {
            if (implementation == null) instantiateImplClass();

            implementation.replaceSignatureElement(originalSignatureElement, newSignatureElement);
        } catch (DOMUtilsException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#createDocumentFromScratch
     */
    public static Document createDocumentFromScratch() {
        try {
            if (implementation == null) instantiateImplClass();

            return implementation.createDocumentFromScratch();
        } catch (IXSILRuntimeException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#getDocumentTraversal
     */
    public static DocumentTraversal getDocumentTraversal(Document domDoc) {
        try {
            if (implementation == null) instantiateImplClass();

            return implementation.getDocumentTraversal(domDoc);
        } catch (IXSILRuntimeException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#createDocumentFromXMLInstance
     */
    public static Document createDocumentFromXMLInstance(InputStream dataStream,
     URI schemaLocation, int validation, String enforceTargetNamespace,
     String enforceRootElement) throws DOMUtilsException {
        try {
            if (implementation == null) instantiateImplClass();

            // The validation mode is handed over without a range check; only VALIDATION_YES_ (0),
            // VALIDATION_NO_ (1) and VALIDATION_DYNAMIC_ (2) are defined here.
            return implementation.createDocumentFromXMLInstance(dataStream, schemaLocation,
             validation, enforceTargetNamespace, enforceRootElement);
        } catch (DOMUtilsException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#getChildElementByTagNameNS
     */
    public static Element getChildElementByTagNameNS(Element startNode,
     String namespaceURI, String elementName, int wantedNth) {
        try {
            if (implementation == null) instantiateImplClass();

            // wantedNth is zero-based, so 0 asks for the first matching child and 2 for the third.
            return implementation.getChildElementByTagNameNS(startNode, namespaceURI, elementName,
             wantedNth);
        } catch (IXSILRuntimeException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#getCharacterData
     */
    public static String getCharacterData(Element elem) {
        try {
            if (implementation == null) instantiateImplClass();

            return implementation.getCharacterData(elem);
        } catch (IXSILRuntimeException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#checkExpandedElementName
     */
    public static boolean checkExpandedElementName(Element elem, String namespaceURI,
     String unprefixedLocalName) {
        try {
            if (implementation == null) instantiateImplClass();

            return implementation.checkExpandedElementName(elem, namespaceURI,
             unprefixedLocalName);
        } catch (IXSILRuntimeException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#setAttribute
     */
    public static void setAttribute(Element elem, String namespaceURI, String attrPrefix,
     String attrLocalName, String attrValue) {
        try {
            if (implementation == null) instantiateImplClass();

            // attrPrefix is passed in the interface's attrQName position, so it must hold the full
            // qualified name, e.g. "ds:Id", or the bare local name.
            implementation.setAttribute(elem, namespaceURI, attrPrefix, attrLocalName,
             attrValue);
        } catch (IXSILRuntimeException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#listToNodeList
     */
    public static NodeList listToNodeList(List list) {
        try {
            if (implementation == null) instantiateImplClass();

            // The list may mix element and attribute nodes, and the order of the result follows
            // the list.
            return implementation.listToNodeList(list);
        } catch (IXSILRuntimeException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#registerID
     */
    public static void registerID(Document doc, Element element, String ID) throws DOMUtilsException {
        try {
            if (implementation == null) instantiateImplClass();

            // The ID must not already be registered for another element of the same document.
            implementation.registerID(doc, element, ID);
        } catch (DOMUtilsException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#unregisterID
     */
    public static void unregisterID(Document doc, String ID) throws DOMUtilsException {
        try {
            if (implementation == null) instantiateImplClass();

            // Call this when a registered element is released, so the document's ID table does not
            // keep pointing at it.
            implementation.unregisterID(doc, ID);
        } catch (DOMUtilsException e) {
            throw e;
        } 
    }


    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#serializeDocument(Document, OutputStream)
     */
    public static void serializeDocument(Document doc, OutputStream outputStream)
     throws DOMUtilsException {
        try {
            if (implementation == null) instantiateImplClass();

            implementation.serializeDocument(doc, outputStream);
        } catch (DOMUtilsException e) {
            throw e;
        } 
    }

    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#serializeDocument(Document, OutputStream, String)
     */
    public static void serializeDocument(Document doc, OutputStream outputStream,
     String encoding) throws DOMUtilsException {
        try {
            if (implementation == null) instantiateImplClass();

            implementation.serializeDocument(doc, outputStream, encoding);
        } catch (DOMUtilsException e) {
            throw e;
        } 
    }

    /**
     *  see documentation in DOMUtilsInterface
     *
     *  @see DOMUtilsInterface#serializeElement
     */
    public static void serializeElement(Element element, OutputStream outputStream)
     throws DOMUtilsException {
        try {
            if (implementation == null) instantiateImplClass();

            implementation.serializeElement(element, outputStream);
        } catch (DOMUtilsException e) {
            throw e;
        } 
    }

    /**
     * instantiates the implementing class named by the init property
     * <CODE>DOMUtils.ImplementingClass</CODE> and stores it in <CODE>implementation</CODE>
     */
    protected static void instantiateImplClass() {

        String className = null;

        try {
            className = IXSILInit.getInitProperty("DOMUtils.ImplementingClass");
            // The configured class must implement DOMUtilsInterface and have a public no-argument
            // constructor. The field is assigned only after the cast succeeds, so any failure
            // leaves it null and the next wrapper call tries again.
            implementation = (DOMUtilsInterface)IXSILInit.forName(
             className).newInstance();
        } catch (Exception e) {
            // If getInitProperty itself threw, className is still null and the error message
            // carries null.
            Object[] errorParams = { className };
            // This method declares no checked exceptions, so IXSILRuntimeException is unchecked
            // and passes out of every wrapper, including those that catch only DOMUtilsException.
            throw new IXSILRuntimeException("IXSILRuntime.02", errorParams, e);
        } 
    }
}
