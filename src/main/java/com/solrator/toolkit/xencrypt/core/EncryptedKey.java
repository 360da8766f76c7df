package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithm;
import com.solrator.toolkit.xencrypt.exceptions.CipherDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedTypeException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionMethodException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is used to represent an EncryptedKey element.
 */
class EncryptedKey extends EncryptedType {
        /*
         * Handles the construction of the EncryptedKey element.
         */
    private boolean		encrypting; // <true> when being used to encrypt
    // data.

    /*
     * Element specific data and objects.
     */
    private static final	String		ELEMENT_NAME= "EncryptedKey";

    /**
     * Shared by every EncryptedKey, so ids built from the same base get distinct numeric suffixes
     * across instances.
     */
    private static int			idCounter= 0;
    private X509Certificate		certificate= null;
    private byte[]			secretKey= null;
    private ReferenceList		referenceList= null;
    private CarriedKeyName		carriedKeyName= null;
    private String			keyName= null;
    protected EncryptionAlgorithm	m_encryptionAlgorithm= null;
    private byte[]			plainKey= null;

    /**
     * Constructs a new EncryptedKey object around an existing element.
     *
     * @param m_element The element associated with this object.
     */
    EncryptedKey(Element m_element) {
        // Only the element is set; encrypting keeps its default false.
        this.m_element= m_element;
    }


    /**
     * Constructs a new EncryptedKey object for use when decrypting.
     *
     * @param m_decryptor   The decryptor associated with this object.
     * @param m_element     The element associated with this object.
     */
    EncryptedKey(Decryptor m_decryptor, Element m_element) throws EncryptedKeyException,
    ReferenceResolverException {
        Vector			users= null;
        Attr			attr;
        NodeList		nodeList;
        iaik.ixsil.util.URI	uri;
        PrivateKey		key= null;
        String                  algorithmName;
        byte[]			encryptedKey;
        KeyWrapAlgorithm        keyWrapAlgorithm;


        /*
         * Attempt to reference the objects of the EncryptedKey element.
         */
        encrypting= false;
        this.m_decryptor= m_decryptor;
        this.m_element= m_element;

        try {

            /*
             * Extract the id of the element, if it has one.
             */
            attr= m_element.getAttributeNode("Id");
            // Id is optional; m_id stays unset when absent.
            if (null != attr) m_id= attr.getValue();

            /*
             * Extract the element's ReferenceList, if it has one.
             */
            nodeList= m_element.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "ReferenceList");
            if (0 < nodeList.getLength()) {
                referenceList= new ReferenceList(this, (Element)nodeList.item(0));
            }

            /*
             * Extract the Element's EncryptionMethod, check for support, and
             * prepare it for decryption.
             */
            m_encryptionMethod= new EncryptionMethod(findChildElement("EncryptionMethod"));
            // A malformed Algorithm attribute surfaces as a URIException and is reported as
            // EncryptedKey.12.
            uri= new iaik.ixsil.util.URI(m_encryptionMethod.getAlgorithmUri());

            /*
             * Create the algorithm.
             */
            m_encryptionAlgorithm= (EncryptionAlgorithmFactory.createFactory()).
                    createEncryptionAlgorithm(uri);

            /*
             * Extract the CipherData.
             */
            m_cipherData= new CipherData(findChildElement("CipherData"));

            /*
             * Is the algorithm RSA?
             */
            algorithmName= m_encryptionAlgorithm.getURI().toString();
            // RSA keys are unwrapped with a user's private key found through KeyInfo. The key-wrap
            // branch below uses a secret key carried in CarriedKeyName instead.
            if (algorithmName.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5") || algorithmName.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")){

                /*
                 * Get the set of Users in the Decryptor.
                 */
                users= m_decryptor.getUsers();
                // RSA decryption needs at least the user list to search for a private key.
                if (null == users) {
                    throw new EncryptedKeyException("EncryptedKey.16");
                }

                /*
                 * Attempt to get the KeyInfo object and use it to resolve the
                 * decryption key.
                 */
                key= resolveKey(users);
                if (null != key) { // Yes, attempt to decrypt the data encryption
                    // key.

                    m_encryptionAlgorithm.setPrivateKey(key);
                    plainKey= m_encryptionAlgorithm.decrypt(m_cipherData.getData());
                }
                else {	// No, throw an exception.
                    // No user could supply a private key for this EncryptedKey.
                    throw new ReferenceResolverException();
                }

                /*
                 * Place this object in the Decryptor's map.
                 */
                m_decryptor.getElementMap().put(m_element, this);
                // Each supported branch returns, so falling through to the end means the algorithm
                // is unsupported.
                return;
            }

            /*
             * Is the algorithm a KeyWrap algorithm?
             */
            else if (algorithmName.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes") ||
                    algorithmName.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128") ||
                    algorithmName.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192") ||
                    algorithmName.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256")) {

                /*
                 * Extract the CarriedKeyName.
                 */
                carriedKeyName= new CarriedKeyName(findChildElement("CarriedKeyName"));

                /*
                 * Try to resolve the secret key.
                 */
                encryptedKey= null;
                // CarriedKeyName holds the base64 of the secret key, as written by setSecretKey.
                // The decoded bytes are passed to the Decryptor to build the key-wrap key.
                try {
                    encryptedKey=
                            Utils.base64Decode(carriedKeyName.getValue().getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
                }
                catch (Exception e) {
                    throw new EncryptedKeyException("EncryptedKey.20", e);
                }

                /*
                 * Try match the secret key with the KeyNames in the Decryptor's
                 * resources.
                 */
                keyWrapAlgorithm= (KeyWrapAlgorithm)m_encryptionAlgorithm;
                // The key-wrap key is derived from the CarriedKeyName bytes, not from any user.
                keyWrapAlgorithm.setSecretKey(m_decryptor.createSecretKey(encryptedKey));
                keyWrapAlgorithm.initDecrypt(null, null);
                plainKey= keyWrapAlgorithm.decrypt(m_cipherData.getData());
                m_decryptor.getElementMap().put(m_element, this);
                return;

            }

            /*
             * Any other algorithm is not supported.
             */
            Object[] args= new Object[1];
            args[0]= m_encryptionAlgorithm;
            throw new EncryptedKeyException("EncryptedType.02", args);
        }
        catch (EncryptionAlgorithmException e) {
            // Each failure type maps to its own message key, so the cause can be told apart from
            // the message alone.
            throw new EncryptedKeyException("EncryptedKey.10", e);
        }
        catch (CipherDataException cde) {
            throw new EncryptedKeyException("EncryptedKey.11", cde);
        }
        catch (URIException ue) {
            throw new EncryptedKeyException("EncryptedKey.12", ue);
        }
        catch (ReferenceException rre) {
            throw new EncryptedKeyException("EncryptedKey.13", rre);
        }
        catch (UserNotLoggedInException ule) {
            throw new EncryptedKeyException("EncryptedKey.14", ule);
        }
        catch (EncryptionMethodException eme) {
            throw new EncryptedKeyException("EncryptedKey.15", eme);
        }
        catch (EncryptionHandlerException ehe) {
            throw new EncryptedKeyException("EncryptedKey.24", ehe);
        }
    }

    /**
     * Constructs a new EncryptedKey object for use when encrypting data.
     *
     * @param m_encryptedDataSet The EncryptedDataSet associated with this object.
     */
    EncryptedKey(EncryptedDataSet m_encryptedDataSet)
            throws EncryptedKeyException {

        /*
         * Indicate that we're doing an encryption operation.
         */
        encrypting= true;

        /*
         * Reference resources.
         */
        this.m_encryptedDataSet= m_encryptedDataSet;
        // The data set must already have its Encryptor, since id checks and the algorithm choice
        // both read from it.
        m_encryptor= m_encryptedDataSet.getEncryptor();

        /*
         * Set the Id for the element.
         */
        while (null == m_id) {
            // setType throws when the candidate id is already in use. The exception is swallowed
            // and the counter has already advanced, so the loop tries the next candidate. With
            // base "EK", a clash on "EK0" leads to "EK1".
            try {
                setType(m_encryptor.getEncryptedKeyBaseID() +
                        Integer.toString(idCounter++));
            }
            catch (EncryptedTypeException ete) {}
        }

        /*
         * Set the initial encryption method algorithm.
         */
        String encryptionMethod= m_encryptor.getEncryptedKeyAlgorithm();
        try {
            URI uri = new URI(encryptionMethod);
            m_encryptionAlgorithm= (EncryptionAlgorithmFactory.createFactory()).
                    createEncryptionAlgorithm(uri);
            // An encrypting key starts with an empty ReferenceList that is filled later.
            referenceList= new ReferenceList(this);
        }
        catch (Exception e) {
            throw new EncryptedKeyException("EncryptedKey.05", e);
        }
    }

    /**
     * Appends the element associated with this object to an element passed
     * as an argument. Nothing is appended if the element has already been
     * built.
     *
     * @param element   The element reference to the parent element.
     */
    void appendTo(Element element)
            throws EncryptedKeyException {
        Element	newElement= buildElement();

        // buildElement returns null once the element exists, so repeated calls append nothing.
        if (null != newElement) {
            element.appendChild(newElement);
        }
    }

    /**
     * Builds the element for the object.
     *
     * @return  An element for the object, null if it was already built.
     */
    @Override
    Element buildElement()
            throws EncryptedKeyException {

        /*
         * If the element has already been created then we're done.
         */
        if (null != m_element) return null;

        /*
         * Create the new element and register it with the Encryptor.
         */
        Document document= m_encryptor.getDocument();
        m_element= document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "xenc:EncryptedKey");
        // The substring drops the trailing colon, so "xenc:" becomes "xenc" and the attribute is
        // xmlns:xenc, binding the prefix used in the element name on the line above.
        m_element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "xenc:".substring(0, "xenc:".length() - 1), "http://www.w3.org/2001/04/xmlenc#");
        // Registered in the Encryptor's map before the children are added, so the element can be
        // traced back to this object.
        m_encryptor.getElementMap().put(m_element, this);

        /*
         * Try to assign the id to the element.
         */
        applyId(m_element);

        /*
         * Add the sub-elements.
         */
        if (null != m_encryptionMethod) m_encryptionMethod.appendTo(m_element);
        // Children are appended in the sequence the XML Encryption schema requires for
        // EncryptedKey: EncryptionMethod, KeyInfo, CipherData, EncryptionProperties,
        // ReferenceList, CarriedKeyName. Absent parts are skipped.
        if (null != m_keyInfo) m_keyInfo.appendTo(m_element);
        if (null != m_cipherData) m_cipherData.appendTo(m_element);
        if (null != m_encryptionProperties) m_encryptionProperties.appendTo(m_element);
        if (null != referenceList) referenceList.appendTo(m_element);
        if (null != carriedKeyName) carriedKeyName.appendTo(m_element);
        return m_element;
    }

    /**
     * Gets the objects EncryptionAlgorithm object.
     *
     * @return  The EncryptionAlgorithm object.
     */
    EncryptionAlgorithm getEncryptionAlgorithm() {
        return m_encryptionAlgorithm;
    }

    /**
     * When the key has been decrypted, this function will return the key's
     * decrypted value.
     *
     * @return	The plain (decrypted) key.
     */
    byte[] getPlainKey() {
        // Null unless the decrypting constructor finished one of its supported branches.
        return plainKey;
    }

    /**
     * Sets the certificate to be associated with the decryption key of this
     * EncryptedKey object. The certificate is placed in the KeyInfo element of
     * the object and its public key is used to encrypt the EncryptedKey
     * object's secret key value.
     *
     * @param certificate   An X509Certificate object identifying the key to be
     *                      used to encode the secret key value.
     */
    void setCertificate(X509Certificate certificate)
            throws EncryptedKeyException, EncryptionMethodException {

        /*
         * We must have a valid certificate, and one must not already be set.
         */
        if (null == certificate) {
            throw new EncryptedKeyException("EncryptedKey.06");
        }
        if (null != this.certificate) {
            throw new EncryptedKeyException("EncryptedKey.07");
        }
        this.certificate= certificate;

        /*
         * Initialise the EncryptionMethod.
         */
        m_encryptionMethod= new EncryptionMethod(this);

        /*
         * Create a new KeyInfo object.
         */
        m_keyInfo= new KeyInfo(this);

        /*
         * Fetch the Encryptor's document.
         */
        m_encryptor.getDocument();

        /*
         * What encryption algorithm have we been asked to use?
         */
        String algorithmURI= m_encryptionAlgorithm.getURI().toString();
        if (algorithmURI.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5") || algorithmURI.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")){

            /*
             * We're using an RSA algorithm, so encrypt the key with the
             * certificate's public key.
             */
            try {
                // What gets encrypted is the data set's encoded algorithm value, not
                // this.secretKey. The result is base64 encoded and wrapped as a PEM string for
                // CipherData.
                m_encryptionAlgorithm.setPublicKey(this.certificate.getPublicKey());
                byte[] key= Util.Base64Encode(m_encryptionAlgorithm.encrypt(m_encryptedDataSet.getEncodedAlgorithm()));
                PEMString pemString= new PEMString(Util.toASCIIString(key));
                m_cipherData= new CipherData(pemString.getPemString());
            }
            catch (Exception e) {
                // Clearing the certificate lets a later call pass the "already set" check above.
                // Otherwise one failed encryption would block every retry.
                this.certificate= null;
                throw new EncryptedKeyException("EncryptedKey.08", e);
            }
        }
        else if (algorithmURI.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes") ||
                algorithmURI.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128") ||
                algorithmURI.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192") ||
                algorithmURI.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256")) {

            // Key-wrap algorithms take a secret key through setSecretKey, not a certificate.
            throw new EncryptedKeyException("EncryptedKey.26");
        }
        else {
            Object[] args= new Object[1];
            args[0]= m_encryptionAlgorithm;
            throw new EncryptedKeyException("EncryptedType.02", args);
        }

        /*
         * Try to set the certificate in the KeyInfo.
         */
        m_keyInfo.setCertificate(this.certificate);
    }

    /**
     * Recovers the certificate of the EncryptedKey object.
     *
     * @return	The X509Certificate associated with the EncryptedKey object.
     */
    X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Sets the secret key associated with this EncryptedKey object. The secret
     * key could have been supplied by the user or generated internally by the
     * Encryptor.
     *
     * @param secretKey	A byte array containing the secret key.
     */
    void setSecretKey(byte[] secretKey)
            throws EncryptedKeyException, EncryptionMethodException {

        /*
         * We must have a valid secret key, and one must not already be set.
         */
        if (null == secretKey) {
            throw new EncryptedKeyException("EncryptedKey.21");
        }

        // The key is stored before the algorithm checks and is not cleared when they or the
        // wrapping fail. A second call is therefore always rejected here.
        if (null != this.secretKey) {
            throw new EncryptedKeyException("EncryptedKey.22");
        }
        this.secretKey= secretKey;

        /*
         * Initialise the EncryptionMethod object.
         */
        m_encryptionMethod= new EncryptionMethod(this);

        /*
         * Create a new CarriedKeyName object.
         */
        carriedKeyName= new CarriedKeyName();

        /*
         * Fetch the Encryptor's document.
         */
        m_encryptor.getDocument();

        /*
         * What encryption algorithm have we been asked to use?
         */
        String algorithmName= m_encryptionAlgorithm.getURI().toString();

        /*
         * Is the algorithm RSA based? If so then don't allow this call because
         * this is the key encrypting method.
         */
        if (algorithmName.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5") || algorithmName.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")){
            // RSA needs a certificate through setCertificate; a raw secret key is refused for it.
            throw new EncryptedKeyException("EncryptedKey.23");
        }

        /*
         * Is the algorithm a KeyWrap algorithm? If so then apply the encryption
         * to the secret key.
         */
        else if (algorithmName.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes") ||
                algorithmName.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128") ||
                algorithmName.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192") ||
                algorithmName.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256")) {

            /*
             * We've have a KeyWrap algorithm, so apply it to the secret key.
             */
            try {
                KeyWrapAlgorithm keyWrapAlgorithm= (KeyWrapAlgorithm)m_encryptionAlgorithm;
                keyWrapAlgorithm.setSecretKey(m_encryptor.createSecretKey(this.secretKey));
                // initEncrypt comes after setSecretKey so the wrap uses the key just supplied.
                keyWrapAlgorithm.initEncrypt();
                // Same payload and encoding as the RSA path in setCertificate, but wrapped with
                // the secret key.
                byte[] key= Util.Base64Encode(keyWrapAlgorithm.encrypt(m_encryptedDataSet.getEncodedAlgorithm()));
                PEMString pemString= new PEMString(Util.toASCIIString(key));
                m_cipherData= new CipherData(pemString.getPemString());
            }
            catch (Exception e) {
                throw new EncryptedKeyException("EncryptedKey.18", e);
            }

            /*
             * Store the encoded secret key as the CarriedKeyName content.
             */
            try {
                // Base64 output is plain ASCII, so decoding it as ISO-8859-1 yields the same
                // characters. The decrypting constructor reverses this.
                carriedKeyName.setValue(new String(Util.Base64Encode(this.secretKey),
                        IXSILConstants.JAVA_ENCODING_ISO88591_));
            }
            catch (Exception e) {
                throw new EncryptedKeyException("EncryptedKey.24");
            }
        }
        else {
            Object[] args= new Object[1];
            args[0]= m_encryptionAlgorithm;
            throw new EncryptedKeyException("EncryptedType.02", args);
        }
    }

    /**
     * Recovers the secret key associated with the EncryptedKey object.
     *
     * @return	A byte array identifying the secret key of the EncryptedKey object.
     */
    byte[] getSecretKey() {
        return secretKey;
    }

    /**
     * In the case of encryption, this function returns all of the
     * EncryptedReferences objects associated with the EncryptedKey object.
     *
     * @return	An array of references to the EncryptedReferences objects of
     *		this object.
     */
    EncryptedReference[] getReferences() {
        if (null != referenceList) {
            return referenceList.getReferences();
        }
        return null;
    }

    /**
     * In the case of encryption, this function returns all of the
     * EncryptedData objects associated with the EncryptedKey object.
     *
     * @return	An array of references to the EncryptedData objects of
     *		this object.
     */
    EncryptedData[] getDataReferences() {
        // m_encryptedDataSet comes from the encrypting constructor or setEncryptedDataSet; one of
        // them must have run first.
        return m_encryptedDataSet.getEncryptedDataArray();
    }

    /**
     * Recovers the CarriedKeyName of the EncryptedKey object.
     *
     * @return  The value contained in the CarriedKeyName element.
     */
    String getCarriedKeyName() {
        // carriedKeyName is set only by setSecretKey or the key-wrap decrypt path, so call this
        // only after one of those.
        return carriedKeyName.getValue();
    }

    /**
     * This function returns the object's CipherData object.
     *
     * @return	This object's CipherData object.
     */
    CipherData getCipherData() {
        return m_cipherData;
    }

    /**
     * Sets the object's EncryptedDataSet. This function is used when decrypting.
     *
     * @param m_encryptedDataSet
     *              The EncryptedDataSet object to be associated with this object.
     */
    void setEncryptedDataSet(EncryptedDataSet m_encryptedDataSet) {
        this.m_encryptedDataSet= m_encryptedDataSet;
    }

    /*
     * **************************** Class Package Methods ***********************
     */

    /**
     * Sets the id of the EncryptedKey object. The id is only accepted if no
     * element with that id already exists.
     *
     * @param id    The id for the complete EncryptedKey element.
     */
    @Override
    void setType(String id) throws EncryptedTypeException {
        Element	element= null;

        /*
         * Check whether an element with the specified id already exists,
         * either in the validated document or through the reference resolver.
         */
        if (m_encryptor.isValidated()) {
            // A validated document can resolve ids directly. Otherwise the reference resolver is
            // asked for a fragment reference to the id.
            element= (m_encryptor.getDocument()).getElementById(id);
        }
        else try {
            element= m_encryptor.getReferenceResolver().resolve(new iaik.ixsil.util.URI(null, null, "", null, id));
        }
        catch (ReferenceResolverException rre) {}
        if (null != element) {
            Object args[]= new Object[1];
            args[0]= id;
            throw new EncryptedTypeException("EncryptedType.14", args);
        }

        /*
         * The element has not been used, so we can make this assignment.
         */
        m_id= id;
    }

    /**
     * The EncryptedKey object may have a ReferenceList associated with it.
     * This function reads it and returns its references.
     *
     * @return	An array of EncryptedReference objects, null if there is no
     *		ReferenceList.
     */
    EncryptedReference[] readReferenceList()
            throws EncryptedKeyException {
        try {

            // Get the ReferenceList element.
            NodeList nodeList= m_element.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "ReferenceList");

            if (nodeList.getLength() > 0) {
                // A new ReferenceList is built from the element on every call; the result is not
                // kept in referenceList.
                return (new ReferenceList(this, (Element)nodeList.item(0))).getReferences();
            }
        }
        catch (Exception e) {
            throw new EncryptedKeyException("EncryptedKey.04", e);
        }
        return null;
    }

    /**
     * When the EncryptedKey object has been used to encrypt the plain key value
     * of an EncrytpedData object, a KeyName may be used to identify the key.
     * This function recovers the KeyName for the EncryptedKey object.
     *
     * @return	The KeyName of the EncryptedKey's KeyInfo member.
     */
    String readKeyName()
            throws EncryptedKeyException {
        NodeList	nodeList;

        try {
            nodeList= m_element.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
            // Only exactly one KeyInfo is read. Zero or several gives null rather than an error.
            if (nodeList.getLength() != 1) return null;
            return KeyInfo.readKeyName((Element)nodeList.item(0));
        }
        catch (Exception e) {
            throw new EncryptedKeyException("EncryptedKey.04", e);
        }
    }

    /**
     * When resolving and being able to establish that the user from which the
     * KeyName of the EncryptedKey's KeyInfo was derived, this method returns
     * the Decryption key associated with the user and the supplied KeyName.
     *
     * @param user  The user for whom a decryption key is to be returned.
     * @return      The decryption key of the user. Null if a result cannot be
     *              found.
     */
    PrivateKey getDecryptionKeyFor(User user, int i)
            throws UserNotLoggedInException {
        if (null != user) {
            // Both the issuer and the serial number must be present in KeyInfo for the lookup to
            // run.
            Name          name= m_keyInfo.getIssuer();
            String        id= m_keyInfo.getSerialNumber();

            if (name != null && id != null) {
                // i is the user's position in the Decryptor's lists, not an index into names.
                Name[]   names= m_decryptor.getNames(i);
                String[] ids= m_decryptor.getIds(i);

                // names and ids are parallel arrays for user i. A key is returned only when both
                // the issuer name and the serial number match at the same index j.
                for (int j= 0; j < names.length; j++) {
                    if (name.equals(names[j]) && id.equals(ids[j])) {
                        return user.getDecryptionKey(names[j], id);
                    }
                }
            }
        }
        return null;
    }

    /**
     * When the EncryptedKey is to be decrypted, this method will attempt to find
     * a decryption key associated with the Users that have authenticated to the
     * Decryptor.
     *
     * @return  The decryption key associated with one of the users in the user (members)
     * 	  	parameter.
     */
    private PrivateKey findDecryptionKey(Vector users)
            throws UserNotLoggedInException {
        Vector		attempts= m_decryptor.getUserNames();
        PrivateKey	key= null;

        // users and the Decryptor's user names are read as parallel lists. Position i in one must
        // be the same user as position i in the other, and users must be at least as long.
        for (int i= 0; i < attempts.size(); i++) {
            key= getDecryptionKeyFor((User)users.elementAt(i), i);
            if (null != key) return key;
        }
        return key;
    }

    /**
     * This method attempts to discover the key to use in the decryption of the
     * EncryptedKey's EncryptedData contents.
     *
     * @return	The decryption key to use to decrypt the EncryptedData's contents.
     */
    private PrivateKey resolveKey(Vector users)
            throws EncryptedKeyException, UserNotLoggedInException, ReferenceResolverException {
        PrivateKey		pk= null;
        User      userObject= null;
        int                     i;
        RFC2253NameParser       parser;
        Name                    name= null;
        Vector                  attempts= m_decryptor.getUserNames();

        /*
         * Attempt to get the KeyInfo object.
         */
        m_keyInfo= readKeyInfo();
        if (null != m_keyInfo) {

            /*
             * Obtain the distinguised name of the Key Creator to which we would
             * like to attempt to authenticate against.
             */
            String dn= m_keyInfo.getKeyName();
            try {
                if (null != dn) {
                    parser= new RFC2253NameParser(dn);
                    name= parser.parse();
                }
            }
            catch (RFC2253NameParserException pe) {
                // A key name that is not a valid RFC 2253 DN is treated like a missing one, and
                // every user is searched.
                name= null;
            }

            /*
             * Does a user member have these credentials?
             */
            if (null != name) {
                // On a match, i is left at the matching position and is reused as the index for
                // getDecryptionKeyFor below.
                for (i= 0; i < attempts.size(); i++) {
                    if (name.equals((Name)attempts.elementAt(i))) {
                        userObject= (User)users.elementAt(i);
                        break;
                    }
                }
                // The key name parsed as a DN but matched no user, so every user is tried by
                // issuer and serial number. If that fails, resolution stops with an exception
                // instead of using the default key.
                if (null == userObject) {
                    pk= findDecryptionKey(users);
                    if (null != pk) return pk;
                    else throw new ReferenceResolverException("EncryptedKey.01");
                }

                /*
                 * Attempt to locate the key used to encrypt the key data value.
                 */
                pk= getDecryptionKeyFor(userObject, i);
                // The matched user has no key for this issuer and serial, so that user's general
                // decryption key is used.
                if (null == pk) pk= userObject.getDecryptionKey();
            }

            /*
             * We don't have an X.509 distinguised name so attempt to locate
             * a decryption key based on some other mechanism.
             */
            else pk= findDecryptionKey(users);
        }
        // Reached when there is no KeyInfo or nothing matched. It falls back to the first user's
        // key.
        if (null == pk) {
            pk= getDefaultKey(users);
        }
        return pk;
    }

    /**
     * Obtains the default decryption key.
     *
     * @return  The default decryption key based on the information present.
     */
    PrivateKey getDefaultKey(Vector users)
            throws UserNotLoggedInException {
        User userObject= null;
        Vector		attempts= m_decryptor.getUserNames();

        /*
         * Fall back to the first user's decryption key.
         */
        if (null != attempts) {
            if (attempts.size() > 0) {
                // The first user is used only when the name list is non-null and non-empty;
                // otherwise the result is null.
                userObject= (User)users.elementAt(0);
                return userObject.getDecryptionKey();
            }
        }
        return null;
    }

    /*
     * ********************** Element Processing Methods ***********************
     */

    /**
     * Attempts to read the KeyInfo element of an EncryptedKey element.
     *
     * @return	A KeyInfo object pertaining to the KeyInfo element of
     *		the EncryptedKey element, null if there is not exactly one
     *		KeyInfo element.
     */
    private KeyInfo readKeyInfo()
            throws EncryptedKeyException {
        NodeList nodeList= m_element.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");

        // Descendants count too. A nested KeyInfo pushes the count past one, and then null is
        // returned just as when none exists.
        if (nodeList.getLength() != 1) return null;
        return new KeyInfo(this, (Element)nodeList.item(0));
    }

    /**
     * This method is used to find a child element of the EncryptedKey element.
     *
     * @param tag   The local name of the child element to be found.
     * @return	The DOM element representation of the child element.
     * @exception	EncryptedKeyException	Thrown if the child element
     * 						cannot be found.
     */
    private Element findChildElement(String tag)
            throws EncryptedKeyException {

        /*
         * Attempt to reference the child element and return it to the caller.
         */
        NodeList nodeList= m_element.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", tag);
        // getElementsByTagNameNS searches all descendants, not only direct children, so this
        // returns the first match in document order at any depth.
        if (nodeList.getLength() < 1) {
            Object[] args= new Object[1];
            args[0]= tag;
            throw new EncryptedKeyException("EncryptedKey.25", args);
        }
        return (Element)nodeList.item(0);
    }
}
