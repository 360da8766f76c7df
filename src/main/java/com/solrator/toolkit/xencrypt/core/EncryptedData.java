package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedTypeException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionMethodException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptorException;

import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used to represent an EncryptedData element: an element, or external data given
 * by a URI or a stream, encrypted with the symmetric algorithm of its EncryptedDataSet.
 * <p>
 * The encrypted octets are the UTF-8 serialization of the element (or of its content), or the
 * external data as read. The IV of the symmetric algorithm is written as an "IV" child of the
 * EncryptionMethod element, where EncryptionMethod reads it back. The KeyInfo refers to the
 * EncryptedKeys of the data set, inline when the set holds only this EncryptedData.
 */
final class EncryptedData extends EncryptedType {

    private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    static final String TYPE_ELEMENT = "http://www.w3.org/2001/04/xmlenc#Element";
    static final String TYPE_CONTENT = "http://www.w3.org/2001/04/xmlenc#Content";

    private static int idCounter = 0;

    private boolean processed = false;   // <true> once the cipher data is set
    private String lookup = null;        // URI of external data
    private InputStream stream = null;   // external data
    private String iv = null;            // Base64 IV of the encryption

    /**
     * Constructs a new EncryptedData object that encrypts an element of the Encryptor's
     * document.
     *
     * @exception EncryptorException if the element is or lies in an EncryptedData or
     *            EncryptedKey element
     */
    EncryptedData(EncryptedDataSet dataSet, Element element)
            throws EncryptedDataException, EncryptorException {
        // Walks from the element itself up to the document, so an element that is, or lies inside,
        // an EncryptedData or EncryptedKey of the XML Encryption namespace is refused before
        // anything is registered.
        for (Node n = element; n != null; n = n.getParentNode()) {
            if (XENC.equals(n.getNamespaceURI()) && ("EncryptedData".equals(n.getLocalName())
                    || "EncryptedKey".equals(n.getLocalName()))) {
                throw new EncryptorException("Encryptor.15");
            }
        }
        m_element = element;
        m_type = TYPE_ELEMENT;
        init(dataSet, element);
    }

    /**
     * Constructs a new EncryptedData object that encrypts the external data the URI refers to.
     */
    EncryptedData(EncryptedDataSet dataSet, String uri)
            throws EncryptedDataException, EncryptorException {
        lookup = uri;
        init(dataSet, uri);
    }

    /**
     * Constructs a new EncryptedData object that encrypts the data read from the stream.
     */
    EncryptedData(EncryptedDataSet dataSet, InputStream in)
            throws EncryptedDataException, EncryptorException {
        stream = in;
        init(dataSet, in);
    }

    /**
     * Attaches the object to its data set and Encryptor, gives it an Id that no element of the
     * document has, and registers it under the data it encrypts.
     */
    private void init(EncryptedDataSet dataSet, Object data)
            throws EncryptedDataException, EncryptorException {
        m_encryptedDataSet = dataSet;
        m_encryptor = dataSet.getEncryptor();
        try {
            m_encryptionMethod = new EncryptionMethod(this);
        } catch (EncryptionMethodException e) {
            throw new EncryptorException("Encryptor.01", e);
        }
        try {
            Element used;
            do {
                // The counter is shared by all instances and only grows, so the Ids run ED0, ED1,
                // and so on. An Id already taken in the document, say ED3, is skipped and ED4 is
                // tried.
                m_id = m_encryptor.getEncryptedDataBaseID() + Integer.toString(idCounter++);
                // Only a validated document knows its ID attributes for getElementById. Otherwise
                // the resolver is asked for the same-document reference whose fragment is the
                // candidate Id.
                if (m_encryptor.isValidated()) {
                    used = m_encryptor.getDocument().getElementById(m_id);
                } else {
                    used = m_encryptor.getReferenceResolver().resolve(new URI(null, null, "", null, m_id));
                }
            } while (used != null);
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.07", e);
        }
        // The map is keyed by the data itself (element, URI string or stream), so adding equal
        // data again replaces the earlier entry.
        m_encryptor.getEncryptedDataMap().put(data, this);
    }

    /**
     * Constructs a new EncryptedData object around an EncryptedData element, for use when
     * decrypting.
     */
    EncryptedData(Decryptor decryptor, Element element) throws EncryptedDataException {
        m_decryptor = decryptor;
        m_element = element;
        // Marked processed so that setType refuses to change the Type read from the element.
        processed = true;
        if (element.hasAttribute("Id")) m_id = element.getAttribute("Id");
        if (element.hasAttribute("Type")) m_type = element.getAttribute("Type");

        Element method = DOMUtils.getChildElementByTagNameNS(element, XENC, "EncryptionMethod", 1);
        if (method == null) {
            throw new EncryptedDataException("EncryptedData.09");
        }
        Element cipherData = DOMUtils.getChildElementByTagNameNS(element, XENC, "CipherData", 1);
        if (cipherData == null) {
            throw new EncryptedDataException("EncryptedData.08");
        }
        Element keyInfo = DOMUtils.getChildElementByTagNameNS(element,
                "http://www.w3.org/2000/09/xmldsig#", "KeyInfo", 1);
        try {
            m_encryptionMethod = new EncryptionMethod(method);
            m_cipherData = new CipherData(cipherData);
            // KeyInfo is optional here, but without it no EncryptedKey is found and decrypt fails
            // with EncryptedData.06.
            if (keyInfo != null) m_keyInfo = new KeyInfo(this, keyInfo);
        } catch (Exception e) {
            throw new EncryptedDataException("EncryptedData.10", e);
        }
    }

    Decryptor getDecryptor() {
        return m_decryptor;
    }

    String getLookupString() {
        return lookup;
    }

    InputStream getStream() {
        return stream;
    }

    boolean isProcessed() {
        return processed;
    }

    /**
     * Drops the references to the input data.
     */
    void releaseResources() {
        lookup = null;
        stream = null;
    }

    /**
     * Sets the Type attribute: EncryptedData.TYPE_ELEMENT or EncryptedData.TYPE_CONTENT.
     */
    @Override
    void setType(String type) throws EncryptedTypeException {
        // Type can change only before encryption, and only while it is unset or is the
        // TYPE_ELEMENT constant. The comparison is by reference, so callers pass the constants
        // themselves.
        if (processed || (m_type != null && m_type != TYPE_ELEMENT)) {
            throw new EncryptedTypeException("EncryptedData.02");
        }
        m_type = type;
    }

    /**
     * Encrypts the data with a fresh IV of the data set's algorithm and keeps the result as the
     * cipher data.
     */
    void readCipherData() throws EncryptedDataException {
        byte[] plain;
        // A Type marks element data. Otherwise the URI is used if it is set, and the stream only
        // when neither is.
        if (m_type != null) {
            // Content of an element without children would give no octets to encrypt.
            if (m_type == TYPE_CONTENT && !m_element.hasChildNodes()) {
                throw new EncryptedDataException("EncryptedData.13");
            }
            try {
                plain = serialize();
            } catch (Exception e) {
                throw new EncryptedDataException("EncryptedData.15", e);
            }
        } else if (lookup != null) {
            try {
                URI uri = new URI(lookup);
                plain = Utils.readFromInputStream(new ExternalReferenceResolverImpl(uri).resolve(uri));
            } catch (Exception e) {
                throw new EncryptedDataException("EncryptedData.14", new Object[] {lookup}, e);
            }
        } else {
            try {
                plain = Utils.readFromInputStream(stream);
            } catch (Exception e) {
                throw new EncryptedDataException("EncryptedData.16", e);
            }
        }

        try {
            EncryptionAlgorithm algorithm = m_encryptedDataSet.getAlgorithm();
            // initEncrypt comes first because it draws the fresh IV that is read next and later
            // written by buildElement.
            algorithm.initEncrypt();
            iv = algorithm.getIVparameters();
            byte[] cipher = Util.Base64Encode(algorithm.encrypt(plain));
            m_cipherData = new CipherData(new PEMString(Util.toASCIIString(cipher)).getPemString());
            XMLEncCounter.getInstance().trigger(XMLEncCounter.XML_ENCRYPTION);
        } catch (Exception e) {
            throw new EncryptedDataException("EncryptedData.04", e);
        }
        // This is set only on success, so after a failure setType still accepts a change and the
        // call can be repeated.
        processed = true;
    }

    /**
     * Serializes the element, or its content, in UTF-8 without an XML declaration.
     */
    private byte[] serialize() throws Exception {
        Node node = m_element;
        if (m_type == TYPE_CONTENT) {
            // The children are cloned into a fragment because appending the nodes themselves would
            // move them out of the document.
            DocumentFragment content = m_element.getOwnerDocument().createDocumentFragment();
            for (Node n = m_element.getFirstChild(); n != null; n = n.getNextSibling()) {
                content.appendChild(n.cloneNode(true));
            }
            node = content;
        }
        TransformerFactory factory = TransformerFactory.newInstance();
        Utils.setSecureProcessing(factory);
        Transformer transformer = factory.newTransformer();
        // Without the declaration the octets hold only the markup, ready to be put back in place
        // of the element or its content.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Builds the EncryptedData element, which from now on is the element of this object.
     */
    @Override
    Element buildElement() throws EncryptedKeyException {
        Document document = m_encryptor.getDocument();
        // createElementNS adds no namespace declaration attribute, so xmlns:xenc is set explicitly
        // to declare the prefix when the element is serialized.
        Element element = document.createElementNS(XENC, "xenc:EncryptedData");
        element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xenc", XENC);
        applyId(element);
        if (m_type != null) element.setAttributeNS(null, "Type", m_type);

        // The IV goes into the last child, which is the EncryptionMethod only because it is
        // appended first. KeyInfo and CipherData must follow it.
        m_encryptionMethod.appendTo(element);
        if (iv != null) {
            Element ivElement = document.createElementNS(XENC, "IV");
            ivElement.appendChild(document.createTextNode(iv));
            element.getLastChild().appendChild(ivElement);
        }
        m_keyInfo = new KeyInfo(this);
        m_keyInfo.appendTo(element);
        m_cipherData.appendTo(element);

        // From here on m_element is the EncryptedData element, no longer the encrypted one. The
        // element map leads from the element back to this object.
        m_element = element;
        m_encryptor.getElementMap().put(element, this);
        return element;
    }

    /**
     * Returns the EncryptedKey elements this EncryptedData refers to: those inside its KeyInfo,
     * and those its RetrievalMethods refer to.
     */
    Vector getEncryptedKeyElements() {
        Vector elements = new Vector();
        if (m_keyInfo == null) {
            return elements;
        }
        EncryptedKey[] inline = m_keyInfo.getEncryptedKeys();
        for (int i = 0; i < inline.length; i++) {
            elements.addElement(inline[i].getElement());
        }
        RetrievalMethod[] methods = m_keyInfo.getRetrievalMethods();
        for (int i = 0; i < methods.length; i++) {
            try {
                // Resolution goes through the Decryptor, so RetrievalMethods count only when
                // decrypting. Any failure in this step just skips the reference.
                Element e = m_decryptor.getReferenceResolver().resolve(new URI(methods[i].getUri()));
                // Only EncryptedKey elements are taken, and one already found inline is not added
                // twice. Inline keys come first and are tried first.
                if (e != null && "EncryptedKey".equals(e.getLocalName()) && !elements.contains(e)) {
                    elements.addElement(e);
                }
            } catch (Exception ex) {
                // a reference that does not resolve names no key
            }
        }
        return elements;
    }

    /**
     * Decrypts the cipher data with the first of its EncryptedKeys that the Decryptor can
     * decrypt.
     *
     * @return the plain octets
     */
    byte[] decrypt() throws EncryptedDataException {
        m_encryptedDataSet = new EncryptedDataSet(this);

        EncryptedKey key = null;
        Exception cause = null;
        Vector elements = getEncryptedKeyElements();
        // The first EncryptedKey obtained ends the loop. One the Decryptor has already built is
        // reused; otherwise one is built. If its decryption fails below, no further key is tried,
        // and only the last construction failure is kept as the cause.
        for (int i = 0; i < elements.size() && key == null; i++) {
            key = (EncryptedKey) m_decryptor.getElementMap().get(elements.elementAt(i));
            if (key == null) {
                try {
                    key = new EncryptedKey(m_decryptor, (Element) elements.elementAt(i));
                } catch (Exception e) {
                    cause = e;
                }
            }
        }
        if (key == null) {
            throw new EncryptedDataException("EncryptedData.06", cause);
        }
        m_encryptedDataSet.addEncryptedKey(key);

        try {
            EncryptionAlgorithm algorithm = m_encryptedDataSet.getAlgorithm();
            // The IV comes from the EncryptionMethod, which reads it from the IV child that
            // buildElement writes.
            algorithm.initDecrypt(key.getPlainKey(), m_encryptionMethod.getIv());
            return algorithm.decrypt(m_cipherData.getData());
        } catch (Exception e) {
            throw new EncryptedDataException("EncryptedData.07", e);
        }
    }
}
