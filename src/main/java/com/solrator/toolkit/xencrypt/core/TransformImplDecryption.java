/*
 * Implements the XML decryption transform as a Transform: it takes a node set or an octet stream,
 * finds EncryptedData elements by their Id, and replaces the input with the decrypted content.
 * setParameters reads the Except children of the transform element into excludedUris and marks
 * parameters as set. transform then repeatedly serializes the node set, decrypts every
 * EncryptedData whose Id is not excluded through a Decryptor built with the registered users, and
 * reselects the result. Without parameters nothing is decrypted; each EncryptedData Id is instead
 * written as an Except child of the element created by toElement, so toElement must run first.
 * Recipient names found during decryption accumulate in recipients across calls.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.xencrypt.exceptions.DecryptorException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.CanonicalXMLSerializerException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.exceptions.UtilsException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerImpl;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p><font size=2>Decryption Transform for XML Documents.
 */
public class TransformImplDecryption extends Transform {

    /**
     * algorithm name
     */
    protected static final String DEFAULT_ALGORITHM_URI ="http://www.w3.org/2001/04/decrypt#";
    /**
     * Trace log
     */
    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.xencrypt.core.TransformImplDecryption", "TransformImplDecryption");

    private Document document = null;
    private Element transformElement = null;
    private boolean parametersSet = false;

    /**
     * Except URIs from setParameters, in URI string form; an EncryptedData whose fragment URI
     * equals one of these stays encrypted.
     */
    private Vector excludedUris = new Vector(); 
    /**
     * Ids found by the latest scan, or null when that scan found none.
     */
    private String[] encryptedDataIds = null;
    /**
     * Ids chosen for the current decryption pass; cleared at the start of each selection.
     */
    private Vector toDecrypt = new Vector();
    private Decryptor decryptor;
    /**
     * This field is static, so one value is shared by every instance, and setInitializer on any
     * instance changes it for all of them.
     */
    private static XMLEInit initializer = null;

    Vector users = new Vector();
    /**
     * Recipient names reported by the Decryptor, stored without duplicates when compared ignoring
     * case.
     */
    Vector recipients = new Vector();
    /**
     * <p><font size=2>Default constructor.
     */
    public TransformImplDecryption() {
        try {
            super.setURI(new URI(DEFAULT_ALGORITHM_URI));
   
        } 
        catch (URIException e) {
            // Wraps URIException in the unchecked XMLERuntimeException, since the constructor
            // declares no checked exceptions.
            throw new XMLERuntimeException("XMLERuntime.01", e);
        }
    }
    public void setInitializer(XMLEInit init){ 
        this.initializer = init;
    }
    public void setUser(User user){
        // Each call adds one more user; createDecryptor adds all of them to every Decryptor it
        // builds.
        users.addElement(user);
    }
    public Vector getUsers(){
         // Returns null until setParameters has run, even if users were already added.
         if(!parametersSet){
            return null;
         }
         return users;
    }
    public Vector getRecipients(){
        if(!parametersSet){
            return null;
         }
        return recipients;
    }

    @Override
    public void setParameters(Element param) throws AlgorithmException {
        Utils.checkArgForNull(param, "transformElement");
        // Setting this flag switches transform from recording Except elements to actually
        // decrypting.
        parametersSet = true;
        this.transformElement = param;
        parseExcepts();
    }

    @Override
    public Element toElement(Document document) throws AlgorithmException {
        
        Utils.checkArgForNull(document, "document");
        if (this.uri_ == null)
            throw new AlgorithmException("Algorithm.20");

        this.document = document;
        // Keeps the document and the element so that collectWithoutDecryption can later append
        // Except children to them.
        this.transformElement = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", 
                                        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"Transform");
        transformElement.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, 
                                        "Algorithm", this.uri_.toString());
        
        return transformElement;
    }

    /**
     * <p><font size=2>Executes the transform for the input data. The
     * input for the transform must be set with one of the
     * setInput...() methods.<p></font>
     *
     * @return The transformResult object.
     */
    @Override
    public Object transform()
        throws AlgorithmException {

        if (inputNodeSet_ == null && inputOctetStream_ == null)
            throw new AlgorithmException("Algorithm.108");

        // Octet input is parsed and expanded into a node set of every node, attribute and
        // namespace node, so both kinds of input are handled as node sets from here on.
        if (inputNodeSet_ == null) {
            try {
                Document subDocument =  DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_, 
                                                                 2, null, null);
                Transform.distributeNSDeclarations(subDocument.getDocumentElement(), false);
                XPathUtilsInterface xpathUtilsI = XPathUtilsInterface.getInstance();

                xpathUtilsI.setupContext(
                                "(.//. | .//@* | .//namespace::*)", subDocument, null, null);
                inputNodeSet_ = xpathUtilsI.selectNodeSet(subDocument);
            } catch (Exception e) {
                throw new AlgorithmException("Algorithm.106", e);    
            }
        }

        log.trace("BEFORE decryption: " + inputNodeSet_.getLength() + " nodes.");
        NodeList output = null;

        // With parameters the EncryptedData content is decrypted; without them the input is
        // returned unchanged and only Except children are recorded.
        if (parametersSet) output = decryptNodeSet(inputNodeSet_);
        else              output = collectWithoutDecryption();

        return output;
    }

  
  
    private NodeList decryptNodeSet(NodeList nodeSet) throws AlgorithmException {

        NodeList output = nodeSet;

        // Repeat until no EncryptedData element is left that must be decrypted.
        while (true) {
            // Each pass rescans the latest output, because the decrypted result is a new node set
            // that may still hold EncryptedData elements; the loop ends only when a pass selects
            // nothing to decrypt.
            collectEncryptedDataIds(output);

            selectDataToDecrypt();

            if (toDecrypt.size() == 0)
                return output;

            try{
                decryptWithDecryptor(output);

                // The decryptor's document still has the <dummy> root that decryptWithDecryptor
                // wrapped around the input.
                Document decryptedDocument = decryptor.toDocument();
                Transform.distributeNSDeclarations(decryptedDocument.getDocumentElement(), false);

                XPathUtilsInterface xpathUtilsI = XPathUtilsInterface.getInstance();

                xpathUtilsI.setupContext(
                                    "(.//. | .//@* | .//namespace::*)", decryptedDocument, null, null);
                NodeList orphanedNodeSet = xpathUtilsI.selectNodeSet(decryptedDocument);

                // Drop the first two nodes of the wrapping document.
                ArrayList list = new ArrayList();
                // Starting at index 2 skips the first two nodes in document order, the document
                // node and the <dummy> element, so the output holds only the decrypted content.
                for (int i=2; i<orphanedNodeSet.getLength(); i++) {
                    list.add(orphanedNodeSet.item(i));
                }
                output = DOMUtils.listToNodeList(list);

                log.trace("AFTER decryption: " + output.getLength() + " nodes.");
        
            } catch (Exception e) {
                throw new AlgorithmException("Algorithm.107", e);
            }
        }
    }


    private NodeList collectWithoutDecryption() {

        // Works on inputNodeSet_ directly and returns it as is, so the output equals the input.
        collectEncryptedDataIds(inputNodeSet_);

        addExceptElements();

        return inputNodeSet_;
    }


    private void collectEncryptedDataIds(NodeList nodeSet) {

        Vector encryptedDataElements = new Vector();
        String local_name = "EncryptedData";

        // Reset first so that a scan finding nothing leaves null instead of the previous pass's
        // Ids.
        encryptedDataIds = null;

        Node current_Node;
        Element current_Element;
        String node_local_name;

        log.trace("There are " + nodeSet.getLength() + " nodes to search");

        // Walks the node set from its end, so Ids are stored in reverse node-set order; elements
        // are matched by local name alone, in any namespace.
        for (int i = nodeSet.getLength() - 1; i >= 0; i--) {
            current_Node = nodeSet.item(i);
            if (current_Node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            } else {
                node_local_name = current_Node.getLocalName();
            }

            if (node_local_name.equals(local_name)) {
                current_Element = (Element) current_Node;
            } else continue;

            Attr id = current_Element.getAttributeNode("Id");

            // An EncryptedData with no Id attribute makes getAttributeNode return null; such an
            // element cannot be referenced by Id, so it is skipped.
            if (id == null) continue;
            encryptedDataElements.addElement(id.getValue());
        }

        log.trace("There are " + encryptedDataElements.size() + " EncryptedData elements");
        if (encryptedDataElements.size() == 0) 
            return;

        encryptedDataIds = new String[encryptedDataElements.size()];
        encryptedDataElements.copyInto(encryptedDataIds);
    }

    private void selectDataToDecrypt() {

        toDecrypt.clear();

        if (encryptedDataIds == null) return;

        if (encryptedDataIds.length == 0) return;
        
        for (int i=0; i<encryptedDataIds.length; i++) {
            // The Id is turned into a fragment-only URI so it can be compared as a string with the
            // Except URIs, which parseExcepts normalizes through the same URI class. For example,
            // with Ids a and b and one Except URI made from b, only a goes into toDecrypt.
            URI id_uri = new URI(null, null, null, null, encryptedDataIds[i]);
            String id_str = id_uri.toString();

            boolean dontDecrypt = false;
            for (int j=0; j<excludedUris.size(); j++) {
                if (id_str.equals((String)excludedUris.elementAt(j))) {
                    dontDecrypt = true;
                    break;
                }
            }

            if (!dontDecrypt) {
                toDecrypt.addElement(encryptedDataIds[i]);
            }
        }
        log.trace("There are " + toDecrypt.size() + " EncryptedData elements " + "that must be decrypted.");
    }


    private void addExceptElements() {

        if (encryptedDataIds == null) return;

        if (encryptedDataIds.length == 0) return;

        Vector exceptUris = new Vector();

        for (int i=0; i<encryptedDataIds.length; i++) {
            URI exceptUri = new URI(null, null, null, null, encryptedDataIds[i]);
            exceptUris.addElement(exceptUri.toString());
        }

        for (int i=0; i<exceptUris.size(); i++) {

            // One Except element is appended per found Id; this relies on document and
            // transformElement having been set by toElement.
            Element exceptElement = document.createElementNS(DEFAULT_ALGORITHM_URI, "dcrpt" + ":" + "Except");

            // "dcrpt:" without its last character is "dcrpt", so the attribute is xmlns:dcrpt and
            // binds the element's prefix to the decrypt namespace.
            exceptElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns" + ":" + "dcrpt:".substring(0, "dcrpt:".length()-1), DEFAULT_ALGORITHM_URI);
            exceptElement.setAttributeNS(null, "URI", (String)exceptUris.elementAt(i));
            this.transformElement.appendChild(exceptElement);
        }
    }



    private void parseExcepts() throws AlgorithmException {

        String algorithmValue = null;

        // The Algorithm value is only traced, never checked.
        Attr algorithmAttr = this.transformElement.getAttributeNode("Algorithm");
        if (algorithmAttr != null) {
            algorithmValue = algorithmAttr.getValue();
            log.trace("\"Algorithm\" attribute = " + algorithmValue);
        }

        String namespace_uri = DEFAULT_ALGORITHM_URI;
        String local_name = "Except";

        try {
            // Only direct Except children in the decrypt namespace are read.
            Vector exceptElements = getChildElements(
                                        this.transformElement, namespace_uri, local_name);
            log.trace("There are " + exceptElements.size() + " " + local_name + " elements");

            for (int index = 0; index < exceptElements.size(); index++) {
                Element currentElement = (Element) exceptElements.elementAt(index);
                Attr uriAttr = currentElement.getAttributeNode("URI");
                // Except elements without a URI attribute are skipped; each URI is passed through
                // the URI class so its string form matches the form built in selectDataToDecrypt.
                if (uriAttr != null) {
                    URI exceptUri = new URI(uriAttr.getValue());
                    excludedUris.addElement(exceptUri.toString());
                    log.trace("URI = " + exceptUri.toString());
                }
            }
        } catch (Exception e){
                // Any failure, such as a URI that does not parse, is reported as Algorithm.109
                // without the underlying cause.
                throw new AlgorithmException("Algorithm.109");
        }
    }



    private Vector getChildElements(Element parentElement, String nsUri, String localName) {

        Vector children = new Vector();

        NodeList candidates = parentElement.getElementsByTagNameNS(nsUri, localName);

        log.trace("Decrypt Transform has " + candidates.getLength() + " " + localName + " descendents.");

        Node currentNode;
        for (int i=0; i<candidates.getLength(); i++) {
            currentNode = candidates.item(i);
            // getElementsByTagNameNS returns matching descendants at any depth, so comparing the
            // parent keeps only direct children of parentElement.
            if ( currentNode.getParentNode().equals(parentElement) )
                children.addElement(currentNode);
             
        }
        return children;
    }




    private void decryptWithDecryptor(NodeList nodeSet)
                    throws  EncryptionHandlerException,
                            DecryptorException,
                            FileNotFoundException,
                            UserNotLoggedInException,
                            IOException,
                            CanonicalXMLSerializerException,
                            UnsupportedEncodingException,
                            UtilsException
                            {
        
        if (toDecrypt.size() == 0) return;

        // Canonical XML serialization produces UTF-8 bytes, which is why they are decoded as UTF8
        // below.
        InputStream in_Stream = CanonicalXMLSerializerImpl.getCanonicalXMLSerializer(
            nodeSet, true).serialize();
        byte[] d_bytes = Utils.readFromInputStream(in_Stream);
        in_Stream.close();

        // The node set may serialize to several top-level nodes, so it is wrapped in one <dummy>
        // root to parse as a single document; decryptNodeSet later drops this wrapper.
        String wrappedDocument = new String("<dummy>" + new String(d_bytes, "UTF8") + "</dummy>");

        InputStream in = new ByteArrayInputStream(wrappedDocument.getBytes("UTF8"));

        decryptor = createDecryptor(in);

        Vector encryptedDataElements = new Vector();

        // Each selected Id is looked up in the Decryptor's own document; findEncryptedData gives
        // null when nothing matches.
        for (int i = 0; i < toDecrypt.size(); i++) {

            encryptedDataElements.addElement(
                findEncryptedData((String) toDecrypt.elementAt(i)));
        }

        // collect recipients
        for (int i=0; i<encryptedDataElements.size(); i++) {
            // Recipients of all selected elements are gathered before any decryption. A name is
            // added only if no stored name equals it ignoring case, and the vector is never
            // cleared, so it grows across all passes and calls.
            Vector outRcipients = decryptor.getRecipients(
                              (Element)encryptedDataElements.elementAt(i));
            for (int j=0; j<outRcipients.size(); j++) {
                 
                    String rec = (String)outRcipients.elementAt(j);
                    log.trace(rec);
                    boolean exists = false;
                    for (int z=0; z<recipients.size(); z++) {
                            if (((String)recipients.elementAt(z)).equalsIgnoreCase(rec)) {
                                exists = true;
                                break;
                          }
                         
                    }
                        if (!exists) recipients.addElement(rec);
                    
            }
        }
        // done collecting recipients

        for (int i = 0; i < encryptedDataElements.size(); i++) {

            // toDecrypt and encryptedDataElements share indexes, so the trace names the Id of the
            // element just decrypted.
            decryptor.decrypt((Element) encryptedDataElements.elementAt(i));
            log.trace("Decrypted: " + (String) toDecrypt.elementAt(i));
        }
        // Called once after all selected elements are decrypted, before decryptNodeSet reads the
        // decryptor's document.
        decryptor.decryptComplete();

    }



    private Element findEncryptedData(String EncryptedDataId)
            throws DecryptorException {
        
        Element matchingEncryptedDataElement = null;

        if (decryptor.isValidated()) {
            decryptor.getDocument().getElementById(EncryptedDataId);
        }

        // Only EncryptedData elements in the XML Encryption namespace are candidates; the Id match
        // ignores case, the first match wins, and null is returned when none matches.
        NodeList encryptedDataCandidates =
            decryptor.getDocument().getElementsByTagNameNS(
                                            "http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
        
        for (int i=0; i<encryptedDataCandidates.getLength(); i++) {
            Element candidateElement = 
                (Element)encryptedDataCandidates.item(i);
            
            if ( candidateElement.getAttribute("Id").equalsIgnoreCase(EncryptedDataId)) {
                matchingEncryptedDataElement = candidateElement;
                break;
            }
        }

        return matchingEncryptedDataElement;
    }


    private Decryptor createDecryptor(InputStream in) 
             throws EncryptionHandlerException,
                    UserNotLoggedInException {

        // Built with the shared static initializer; the caller stores the returned object in the
        // decryptor field.
        Decryptor decryptor = new Decryptor(this.initializer, in);

       
        // The intended recipients are only counted for the trace.
        Vector intendedRecipients = decryptor.getRecipients();

        log.trace("There are " + intendedRecipients.size() +
                              " recipients for this document:");

      
        // Every registered user is added, in the order setUser received them.
        for (int i=0; i<users.size(); i++) {

          decryptor.addUser((User)users.elementAt(i));

        }
        
      
        return decryptor;
    }

}
