/*
 * Supplies the English text for the library's exception messages as a java.util ListResourceBundle
 * that pairs string keys with message strings. ResourceBundle calls getContents, which hands back
 * the single static table, and then looks messages up by exact key. Keys are a component-style
 * prefix, a dot and a two-digit number, such as "Decryptor.03". Values may hold numbered markers
 * like {0} and {1}, which are meant to be replaced by the caller's arguments. The class name has
 * no locale suffix, so ResourceBundle treats it as the base bundle it falls back to when no closer
 * locale match exists.
 */
package com.solrator.toolkit.xencrypt.exceptions;

import java.util.ListResourceBundle;

/**
 * Contains the exception messages for XMLE exceptions.
 */
public class XMLEExceptionMessages extends ListResourceBundle {
    /**
     * Returns an array of the messages contained in this resource
     * bundle.
     * @return an array containing the messages for exceptions.
     */
    @Override
    protected Object[][] getContents() {
        // Returns the shared static table itself rather than building a new one on each call.
        // ListResourceBundle calls this when it first needs the entries and loads each pair into
        // its own lookup map, where each first element is a key and each second element is its
        // message. If a key is null, or a message is null, ListResourceBundle fails while loading
        // the bundle. If the same key appeared twice, only one of the two messages could be found.
        return messages;
    }

    /**
     * Each row holds exactly two elements, a key and its message, in that order. Lookup uses the
     * exact key string, so gaps in the numbering, such as EncryptionAlgorithm.09 followed by
     * EncryptionAlgorithm.12, have no effect. A key that is not listed here makes
     * ResourceBundle.getObject or getString throw MissingResourceException. Markers refer to
     * arguments by position: EncryptionAlgorithm.16 uses {0} for a class name and {1} for an
     * algorithm, so the caller must pass them in that order. For example, arguments "Foo" and
     * "bar" would produce the message "Failed to find the class "Foo" that would implement the
     * encryption algorithm "bar" ."
     */
    static final Object[][] messages = {
       {"WrappingMessage",
           "This exception was re-thrown by XMLE:"}
       ,
       {"XMLERuntime.01",
           "Character encoding named \"UTF8\" is not supported."}
       ,
       {"XMLERuntime.02",
           "XMLE class \"{0}\" cannot be instantiated."}
       ,
       {"XMLERuntime.03",
           "An internal error condition has occurred."}
       ,
       {"XMLERuntime.04",
           "Namespace URI must be declared for namespace prefix \"{0}\"."}
       ,
       {"XMLEIllegalArgument.01",
           "The argument \"{0}\" is not valid."}
       ,
       {"XMLEInit.01",
           "XMLE has not been initialized yet."}
       ,
       {"XMLEInit.02",
           "The Property with key \"{0}\" was not found."}
       ,
       {"XMLEInit.03",
           "The filename specified by key \"{0}\" is not valid."}
       ,
       {"XMLEInit.04",
           "Could not read initialization properties from specified stream."}
       ,
       {"XMLEInit.05",
           "Could not read algorithm property."}
       ,
       {"XMLEInit.06",
           "Could not read initialization properties from specified URL."}
       ,
       {"XMLEInit.07",
           "Could not initialize exception handling."}
       ,
       {"CipherData.01",
           "Error parsing CipherValue DOM element; improperly formatted cipherdata."}
       ,
       {"CipherData.02",
           "Error parsing CipherReference DOM element; improperly formatted cipherdata."}
       ,
       {"CipherData.03",
           "Could not retrieve the ciphertext from the URI \"{0}\""}
       ,
       {"CipherData.04",
           "No CipherValue or CipherReference child element is found in the CipherData element"}
       ,
       {"CipherData.05",
           "Failed to parse the CipherData DOM element."}
       ,
       {"Decryptor.01",
           "Failed to initialize Decryptor;  failed to create a reference resolver."}
       ,
       {"Decryptor.02",
           "Failed to add a User to the Decryptor: \"{0}\"."}
       ,
       {"Decryptor.03",
           "Attempted to decrypt an element after the decryptComplete() method has been invoked."}
       ,
       {"Decryptor.04",
           "Failure decrypting document."}
       ,
       {"Decryptor.05",
           "Failure decrypting an EncryptedData element."}
       ,
       {"Decryptor.06",
           "No X509Certificate was provided for the recipient."}
       ,
       {"Decryptor.07",
           "Failed to import decrypted DOM elements into the DOM tree"}
       ,
       {"Decryptor.08",
           "Not implemented yet."}
       ,
       {"Decryptor.09",
           "Failed to identify recipient of EncryptedData DOM element."}
       ,
       {"Decryptor.10",
           "The Element argument does not actually reference an EncryptedData DOM element."}
       ,
       {"Decryptor.11",
           "Failed to determine the URI identifier of the symmetric algorithm of a DOM element."}
       ,
       {"Decryptor.12",
           "SAXException was thrown while importing a decrypted DOM element into the document."}
       ,
       {"Decryptor.13",
           "Failure encoding the decrypted bytes as Java encoding UTF8."}
       ,
       {"Decryptor.14",
           "Parser failure while importing decrypted element into the document."}
       ,
       {"Decryptor.15",
           "Failure replacing the unencrypted Element or Content with the EncryptedData element."}
       ,
       {"Decryptor.16",
           "Attempt to use decryptExternal to decrypt element or content"}
       ,
       {"EncryptedType.01",
           "Failure registering \"{0}\" as an ID.  The document already contains an element with this ID."}
       ,
       {"EncryptedType.02",
           "Encryption algorithm \"{0}\" is not supported by XMLE."}
       ,
       {"EncryptedData.01",
           "Failure when adding a recipient to a DOM element."}
       ,
       {"EncryptedData.02",
           "The Encrypteddata element has been encrypted, or its type attribute has already been set."}
       ,
       {"EncryptedData.03",
           "Attempt to encrypt the element when encryption Type attribute has been set to neither Element nor Content"}
       ,
       {"EncryptedData.04",
           "Error in symmetric encryption operation when encrypting DOM element"}
       ,
       {"EncryptedData.05",
           "Error encrypting DOM element"}
       ,
       {"EncryptedData.06",
           "Error decrypting DOM element;  could not resolve an EncryptedKey for this element."}
       ,
       {"EncryptedData.07",
           "Error decrypting EncryptedData DOM element."}
       ,
       {"EncryptedData.08",
           "No CipherData child element was found in the EncryptedData element."}
       ,
       {"EncryptedData.09",
           "No EncryptionMethod child element was found in the EncryptedData element."}
       ,
       {"EncryptedData.10",
           "Error parsing EncryptedData DOM element."}
       ,
       {"EncryptedData.11",
           "Error parsing EncryptedData element;  did not find exactly one child element."}
       ,
       {"EncryptedData.12",
           "Failed to resolve the name of a recipient of an EncryptedData element."}
       ,
       {"EncryptedData.13",
           "The application requested that only the element content should be encrypted, but the element has no content."}
       ,
       {"EncryptedData.14",
           "Error retrieving external binary data from URL \"{0}\" ."}
       ,
       {"EncryptedData.15",
           "Error serializing the element or element content. "}
       ,
       {"EncryptedData.16",
           "Error retrieving external binary data from InputStream."}
       ,
       {"EncryptedDataSet.01",
           "Failed to find a symmetric cipher with which to initialize an EncryptedElementSet."}
       ,
       {"EncryptedDataSet.02",
           "Failed to initialize DOM element for encryption."}
       ,
       {"EncryptedDataSet.03",
           "Failed to attach recipient to a DOM element set."}
       ,
       {"EncryptedDataSet.04",
           "The application has attempted to add one DOM element or external data into two different EncryptedElementSets."}
       ,
       {"EncryptedDataSet.05",
           "Cannot add DOM elements into an EncryptedElementSet after the set has been encrypted."}
       ,
       {"EncryptedDataSet.06",
           "Cannot attach a recipient to an EncryptedElementSet after the set has been encrypted."}
       ,
       {"EncryptedDataSet.07",
           "Failed to attach a recipient to a DOM element set.  No X509 certificate was provided."}
       ,
       {"EncryptedDataSet.08",
           "The recipient's encryption certificate cannot be validated because no Trustmanager has been provided."}
       ,
       {"EncryptedDataSet.09",
           "Failure while encrypting an element in an EncryptedElementSet."}
       ,
       {"EncryptedDataSet.10",
           "The recipient's encryption certificate is not valid."}
       ,
       {"EncryptedDataSet.11",
           "The element could not create an EncryptedData: must be Element, String or InputStream."}
       ,
       {"EncryptedDataSet.12",
           "Failed to initialize external binary encryption."}
       ,
       {"EncryptedDataSet.13",
           "Failed to attach a key encryption key to a DOM element set.  No key id was provided."}
       ,
       {"EncryptedDataSet.14",
           "Failed to attach key encryption key to a DOM element set."}
       ,
       {"EncryptedElementSet.01",
           "Failed to initialize EncryptedElementSet."}
       ,
       {"EncryptedElementSet.02",
           "Cannot get an EncryptedKey from an EncryptedElementSet that has not been encrypted."}
       ,
       {"EncryptedElementSet.03",
           "Cannot get an EncryptedData from an EncryptedElementSet that has not been encrypted."}
       ,
       {"EncryptedElementSet.04",
           "Failure while adding a DOM element to an EncryptedElementSet."}
       ,
       {"EncryptedElementSet.05",
           "Failure while adding a recipient to an EncryptedElementSet."}
       ,
       {"EncryptedElementSet.06",
           "Failure while encrypting elements in an EncryptedElementSet."}
       ,
       {"EncryptedElementSet.07",
           "Failure while adding a key encryption key to an EncryptedElementSet."}
       ,
       {"EncryptedKey.01",
           "EncryptedKey cannot be decrypted by the current User."}
       ,
       {"EncryptedKey.02",
           "No CipherData child element was found in the EncryptedKey element."}
       ,
       {"EncryptedKey.03",
           "No EncryptionMethod child element was found in the EncryptedKey element."}
       ,
       {"EncryptedKey.04",
           "Failure while parsing or decrypting an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.05",
           "Failure while initializing an EncryptedKey."}
       ,
       {"EncryptedKey.06",
           "No X509Certificate was provided for the recipient."}
       ,
       {"EncryptedKey.07",
           "A recipient has already been set for this EncryptedKey."}
       ,
       {"EncryptedKey.08",
           "Failure when encrypting symmetric key for recipient"}
       ,
       {"EncryptedKey.09",
           "Failure while decrypting an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.10",
           "The EncryptionAlgorithm object failed to decrypt an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.11",
           "Failed to parse the CipherData in an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.12",
           "Failed to parse the URI reference in the EncryptionMethod element in an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.13",
           "Failed to parse the ReferenceList in an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.14",
           "Cannot unwrap an EncryptedKey element because the User is not logged in."}
       ,
       {"EncryptedKey.15",
           "Failed to parse the EncryptionMethod in an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.16",
           "The Decryptor instance has not provided any User with which to decrypt the EncryptedKey."}
       ,
       {"EncryptedKey.17",
           "Failure while umwrapping an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.18",
           "Failure while wrapping an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.20",
           "Failed to parse the CarriedKeyName in an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.21",
           "No key id was provided for the KEY."}
       ,
       {"EncryptedKey.22",
           "A key encryption key has already been set for this EncryptedKey."}
       ,
       {"EncryptedKey.23",
           "The key encryption key does not match RSA algorithms."}
       ,
       {"EncryptedKey.24",
           "Failed to encode the key encryption key id."}
       ,
       {"EncryptedKey.25",
           "No \"{0}\" child element was found in the EncryptedKey element."}
       ,
       {"EncryptedKey.26",
           "The public key does not match key wrap algorithms."}
       ,
       {"EncryptedKey.27",
           "Failed to parse the KeyInfo in an EncryptedKey DOM element."}
       ,
       {"EncryptedKey.28",
           "Failed to parse the DN as a RFC 2253 String."}
       ,
       {"EncryptedKey.29",
           "Failed to parse the KeyName from a KeyInfo DOM element."}
       ,
       {"RetrievalMethod.01",
           "Incorrect type attribute in element."}
       ,
       {"RetrievalMethod.02",
           "Failed to parse an RetreivalMethod element."}
       ,
       {"EncryptionAlgorithm.01",
           "Attempted an RSA private key operation with no private key provided."}
       ,
       {"EncryptionAlgorithm.02",
           "Failure performing an RSA private key operation."}
       ,
       {"EncryptionAlgorithm.03",
           "Failed to initialize an EncryptionAlgorithm for encrypting."}
       ,
       {"EncryptionAlgorithm.04",
           "Failed to initialize an EncryptionAlgorithm for decrypting."}
       ,
       {"EncryptionAlgorithm.05",
           "RSA implementation of PKCS#1 v1.5 failed to decrypt."}
       ,
       {"EncryptionAlgorithm.06",
           "RSA implementation of PKCS#1 v2.0 failed to initialize from OAEP parameter spec."}
       ,
       {"EncryptionAlgorithm.07",
          "RSA implementation of PKCS#1 v2.0 failed to initialize Cipher class"}
      ,
      {"EncryptionAlgorithm.08",
          "RSA encryption algorithm identifier was not recognized as PKCS#1 v1.5 or v2.0."}
      ,
      {"EncryptionAlgorithm.09",
          "The private key argument is not an RSA private key."}
      ,
      {"EncryptionAlgorithm.12",
           "Failed to decrypt ciphertext using Triple DES algorithm."}
       ,
       {"EncryptionAlgorithm.13",
           "Failed to encrypt plaintext using Triple DES algorithm."}
       ,
       {"EncryptionAlgorithm.14",
           "The Cipher class did not provide an instance of the requested RSA algorithm."}
       ,
       {"EncryptionAlgorithm.15",
           "The Cipher class did not provide an instance of  RSA algorithm with the requested padding type."}
       ,
       {"EncryptionAlgorithm.16",
           "Failed to find the class \"{0}\" that would implement the encryption algorithm \"{1}\" ."}
       ,
       {"EncryptionAlgorithm.17",
           "The XMLE initialization properties do not identify any class that implements the requested algorithm \"{0}\"."}
       ,
      {"EncryptionAlgorithm.18",
          "The public key argument is not an instance of an RSAPublicKey."}
      ,
      {"EncryptionAlgorithm.19",
          "Base 64 encoding the IV parameters failed."}
      ,
      {"EncryptionAlgorithm.20",
           "Failed to decrypt ciphertext using AES algorithm."}
       ,
       {"EncryptionAlgorithm.21",
           "Failed to encrypt plaintext using AES algorithm."}
       ,
      {"KeyWrapAlgorithm.01",
          "Failed to wrap plaintext using AES key wrap algorithm."}
      ,
      {"KeyWrapAlgorithm.02",
          "Failed to unwrap ciphertext using AES key wrap algorithm."}
      ,
      {"KeyWrapAlgorithm.03",
          "Error when computing key wrap intermediate value."}
      ,
      {"KeyWrapAlgorithm.04",
          "A is not an appropriate initial value."}
      ,
      {"KeyWrapAlgorithm.05",
          "Invalid key data length: key data has to be n blocks of 64 bits."}
      ,
      {"KeyWrapAlgorithm.06",
          "Failed to initialize a KeyWrapAlgorithm for key wrap."}
      ,
      {"KeyWrapAlgorithm.07",
          "Failed to initialize a KeyWrapAlgorithm for key unwrap."}
      ,
      {"KeyWrapAlgorithm.08",
          "The Cipher class did not provide an instance of the requested AES algorithm."}
      ,
      {"KeyWrapAlgorithm.09",
          "The Cipher class did not provide an instance of the requested TripleDES algorithm."}
      ,
      {"KeyWrapAlgorithm.10",
          "Failed to wrap plaintext using Triple DES key wrap algorithm."}
      ,
      {"KeyWrapAlgorithm.11",
          "Failed to unwrap ciphertext using Triple DES key wrap algorithm."}
      ,
      {"KeyWrapAlgorithm.12",
          "Failed to find the class \"{0}\" that would implement the encryption algorithm \"{1}\" ."}
      ,
      {"KeyWrapAlgorithm.13",
          "The XMLE initialization properties do not identify any class that implements the requested algorithm \"{0}\"."}
          ,
       {"KeyWrapAlgorithm.14",
           "Failed to create the key wrap algorithm"}
       ,
       {"KeyWrapAlgorithm.15",
           "Kek Encryption Key has not been set"}
       ,
       {"EncryptionHandler.01",
           "Could not create DOM document."}
       ,
       {"EncryptionHandler.02",
           "The DOM parser failed to parse the provided XML document."}
       ,
       {"EncryptionHandler.03",
           "Failed to serialize the DOM tree."}
       ,
       {"EncryptionHandler.04",
           "Failed to serialize the internal DOM representation of the document to an output stream."}
       ,
       {"EncryptionHandler.05",
           "The EncryptionHandler instance already has an associated DOM document.  Create a new EncryptionHandler instance to process the document."}
       ,
       {"EncryptionMethod.01",
           "Badly formatted IV child element (no Text node)."}
       ,
       {"EncryptionMethod.02",
           "Failed to parse the EncrptionMethod DOM element in an EncryptedKey element."}
       ,
       {"Encryptor.01",
           "Failed to determine the URI identifier of the symmetric algorithm of a DOM element."}
       ,
       {"Encryptor.02",
           "Failure encrypting DOM element."}
       ,
       {"Encryptor.03",
           "Failure encrypting content of DOM element."}
       ,
       {"Encryptor.04",
           "Failure encrypting DOM document."}
       ,
       {"Encryptor.05",
           "Failed to assign a recipient to a DOM element or external binary data."}
       ,
       {"Encryptor.06",
           "Not implemented yet."}
       ,
       {"Encryptor.07",
           "Error setting Id attribute for the EncryptedData DOM element."}
       ,
       {"Encryptor.08",
           "Error setting 'Content-only' indicator the DOM element to be encrypted."}
       ,
       {"Encryptor.09",
           "The Element argument does not actually reference an EncryptedData DOM element."}
       ,
       {"Encryptor.10",
           "Failure getting certificate of recipient of EncryptedData DOM element."}
       ,
       {"Encryptor.11",
           "No recipient has been set for this element.  You must set a recipient before invoking this method."}
       ,
       {"Encryptor.12",
           "The element has not been encrypted yet.  Please encrypt the element before you invoke this method."}
       ,
       {"Encryptor.13",
           "The algorithm \"{0}\" has not been implemented yet.  Use another algorithm."}
       ,
       {"Encryptor.14",
           "Failed to initialize Encryptor;  failed to create a reference resolver."}
       ,
       {"Encryptor.15",
           "Attempt to encrypt the content or the child elements of an EncryptedData or EncryptedKey element. Must encrypt the entire element."}
       ,
       {"Encryptor.16",
           "Error setting cipherURI for the EncryptedData DOM element."}
       ,
       {"Encryptor.17",
           "Failed to retrieve the cipher text."}
       ,
       {"Encryptor.18",
           "Attempt to encrypt the element with tag when encryption Type attribute has been set to Content."}
       ,
       {"Encryptor.19",
           "Error resolving the uri \"{0}\" to inputstream."}
       ,
       {"Encryptor.20",
           "Failed to assign a key encryption key to a DOM element or external binary data."}
       ,
       {"Encryptor.21",
           "Attempt to encrypt the content of element when encryption Type attribute has been set to Element."}
       ,
       {"DataReference.01",
           "Could not make a reference-only URI from the provided String argument."}
       ,
       {"DataReference.02",
           "Could not parse a URI from the value of the URI attribute."}
       ,
       {"DataReference.03",
           "Could not parse a URI from the provided String \"{0}\""}
       ,
       {"EncryptionProperty.01",
           "Failed to parse the EncrpytionProperties DOM element in an EncryptedType element."}
       ,
       {"EncryptionProperty.02",
           "Failed to parse the EncrpytionProperty DOM element."}
       ,
       {"ReferenceResolver.01",
           "Failed to resolve reference."}
       ,
       {"ReferenceResolver.02",
           "An external reference was passed to an internal reference resolver class."}
       ,
       {"ReferenceResolver.03",
           "Failed to resolve any EncryptedKey for this EncryptedData."}
    };

}
