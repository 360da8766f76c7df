package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.xencrypt.exceptions.DecryptorException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.asn1.structures.Name;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p><font size=2>Decrypts the EncryptedData elements of an XML document. The keys come from the
 *  Users added to the Decryptor (for data keys encrypted for a recipient's certificate) and from
 *  the key encryption keys added to it (for wrapped data keys). Each decrypted EncryptedData
 *  element is replaced in the document by the element or content it holds, parsed with the
 *  namespace declarations in scope where it stands.
 * </font></p>
 */
public class Decryptor extends EncryptionHandler
{
  private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
  private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

  /**
   * users, userNames, names and ids are appended in step by addUser, so index i of each belongs to
   * the same user.
   */
  private Vector users = new Vector();
  /** the subject name of each user's encryption certificate */
  private Vector userNames = new Vector();
  /** the issuer names and serial numbers of each user's decryption certificates */
  private Vector names = new Vector();
  private Vector ids = new Vector();
  /** maps the EncryptedKey elements decrypted so far to their objects */
  private Hashtable elementMap = new Hashtable(5, 0.75F);
  private Vector dataSets = new Vector();
  private IdReferenceResolver referenceResolver;
  private boolean complete = false;

  /**
   * <p><font size=2>Creates a Decryptor for the XML document read from the stream.</font></p>
   * @param m_XMLEInit the initializer of the XML encryption library.
   * @param in_Stream the XML document.
   * @exception EncryptionHandlerException if the document cannot be parsed, or the Decryptor
   *  cannot be initialized.
   */
  public Decryptor(XMLEInit m_XMLEInit, InputStream in_Stream)
    throws EncryptionHandlerException
  {
    // The super constructor parses the document. The resolver is built after it, and any failure
    // there becomes Decryptor.01.
    super(m_XMLEInit, in_Stream);
    try {
      referenceResolver = new IdReferenceResolver(this);
    } catch (Exception e) {
      throw new DecryptorException("Decryptor.01", e);
    }
  }

  /**
   * <p><font size=2>Adds a logged-in User whose decryption keys decrypt the data keys encrypted
   *  for the User's certificates.</font></p>
   * @exception DecryptorException if the User's encryption certificate cannot be read, e.g.
   *  because the User is not logged in.
   */
  public void addUser(User user)
    throws DecryptorException
  {
    try {
      X509Certificate certificate = user.getEncryptionCertificate();
      userNames.addElement(certificate.getSubjectDN());
      names.addElement(new Name[] {certificate.getIssuerDN()});
      // The serial number is stored in decimal.
      ids.addElement(new String[] {certificate.getSerialNumber().toString()});
      users.addElement(user);
    } catch (Exception e) {
      throw new DecryptorException("Decryptor.02", new Object[] {e.getMessage()}, e);
    }
  }

  /**
   * <p><font size=2>Adds a key encryption key, registered under the given key identifier, that
   *  unwraps the data keys wrapped for that identifier.</font></p>
   */
  public void addKeyEncryptionKey(SecretKey keyEncryptionKey, byte[] keyID)
    throws EncryptionHandlerException
  {
    putKeyEncryptionKey(keyID, keyEncryptionKey);
  }

  /**
   * <p><font size=2>Returns the names of the recipients of the EncryptedData elements of the
   *  document, each once.</font></p>
   */
  public Vector getRecipients()
    throws DecryptorException
  {
    Vector recipients = new Vector();
    NodeList list = m_DOMdocument.getElementsByTagNameNS(XENC, "EncryptedData");
    for (int i = 0; i < list.getLength(); i++) {
      Vector names = getRecipients((Element) list.item(i));
      for (int j = 0; j < names.size(); j++) {
        // Duplicates across elements are dropped by string equality, and the first-seen order is
        // kept.
        if (!recipients.contains(names.elementAt(j))) {
          recipients.addElement(names.elementAt(j));
        }
      }
    }
    return recipients;
  }

  /**
   * <p><font size=2>Returns the names of the recipients of an EncryptedData element: the
   *  KeyNames (subject names of the recipients' certificates) of its EncryptedKeys.</font></p>
   * @exception DecryptorException if the element is no EncryptedData element, or its
   *  EncryptedKeys cannot be read.
   */
  public Vector getRecipients(Element encryptedData)
    throws DecryptorException
  {
    checkEncryptedData(encryptedData);
    Vector recipients = new Vector();
    try {
      Vector keys = new EncryptedData(this, encryptedData).getEncryptedKeyElements();
      for (int i = 0; i < keys.size(); i++) {
        String name = new EncryptedKey((Element) keys.elementAt(i)).readKeyName();
        // EncryptedKeys without a KeyName add nothing.
        if (name != null && !recipients.contains(name)) {
          recipients.addElement(name);
        }
      }
    } catch (Exception e) {
      throw new DecryptorException("Decryptor.09", e);
    }
    return recipients;
  }

  /**
   * <p><font size=2>Decrypts an EncryptedData element of the document and replaces it by the
   *  decrypted element or content.</font></p>
   * @exception DecryptorException if decryptComplete has been called, the element is no
   *  EncryptedData element, no key of this Decryptor decrypts it, or its plaintext cannot be
   *  put in its place.
   */
  public void decrypt(Element encryptedData)
    throws DecryptorException
  {
    if (complete) {
      throw new DecryptorException("Decryptor.03");
    }
    checkEncryptedData(encryptedData);
    byte[] plain;
    try {
      plain = new EncryptedData(this, encryptedData).decrypt();
    } catch (Exception e) {
      throw new DecryptorException("Decryptor.05", e);
    }
    // The ID index is rebuilt after the replacement, so ids in the decrypted content resolve and
    // the ids of the removed EncryptedData no longer do. The counter fires only on success.
    replace(encryptedData, plain);
    referenceResolver.buildIndex(this);
    XMLEncCounter.getInstance().trigger(XMLEncCounter.XML_DECRYPTION);
  }

  /**
   * <p><font size=2>Ends the decryption: removes the EncryptedKey elements used that refer to
   *  no EncryptedData left in the document, and the other EncryptedKey elements of the document
   *  (e.g. other recipients' keys) whose ReferenceList names only EncryptedData no longer in it.
   *  Afterwards decrypt refuses to work.</font></p>
   */
  public void decryptComplete()
  {
    complete = true;
    // The live NodeList is copied out before any removal, since removing while walking it would
    // shift its indices.
    Vector keys = new Vector(elementMap.keySet());
    NodeList list = m_DOMdocument.getElementsByTagNameNS(XENC, "EncryptedKey");
    for (int i = 0; i < list.getLength(); i++) {
      keys.addElement(list.item(i));
    }
    for (Enumeration e = keys.elements(); e.hasMoreElements();) {
      Element keyElement = (Element) e.nextElement();
      // An element listed twice, once as used and once as still in the document, is already
      // detached the second time.
      if (keyElement.getParentNode() == null) {
        continue;
      }
      boolean referenced = false;
      try {
        EncryptedReference[] references = new EncryptedKey(keyElement).readReferenceList();
        // With no ReferenceList a key is kept only if it was never used. With one, it is kept if
        // any reference still resolves.
        referenced = references == null && !elementMap.containsKey(keyElement);   // keep an unused key without ReferenceList
        for (int i = 0; references != null && i < references.length && !referenced; i++) {
          referenced = referenceResolver.resolve(new URI(references[i].getUri())) != null;
        }
      } catch (Exception ex) {
        referenced = true;   // keep a key whose references cannot be read
      }
      if (!referenced) {
        keyElement.getParentNode().removeChild(keyElement);
      }
    }
  }

  /**
   * <p><font size=2>Returns the document, with the decrypted data in place.</font></p>
   */
  public Document toDocument()
  {
    return m_DOMdocument;
  }

  /**
   * Returns the users, or null if none was added.
   */
  Vector getUsers()
  {
    // An empty list is reported as null, never as an empty Vector.
    return users.isEmpty() ? null : users;
  }

  Vector getUserNames()
  {
    return userNames;
  }

  Name[] getNames(int i)
  {
    return (Name[]) names.elementAt(i);
  }

  String[] getIds(int i)
  {
    return (String[]) ids.elementAt(i);
  }

  Hashtable getElementMap()
  {
    return elementMap;
  }

  Vector getDataSets()
  {
    return dataSets;
  }

  ReferenceResolver getReferenceResolver()
  {
    return referenceResolver;
  }

  /**
   * Returns the key encryption key registered under the given identifier, or null.
   */
  SecretKey createSecretKey(byte[] keyID)
    throws EncryptionHandlerException
  {
    return getKeyEncryptionKey(keyID);
  }

  private static void checkEncryptedData(Element element)
    throws DecryptorException
  {
    if (element == null || !XENC.equals(element.getNamespaceURI())
        || !"EncryptedData".equals(element.getLocalName())) {
      throw new DecryptorException("Decryptor.10");
    }
  }

  /**
   * Parses the plain octets inside an element that declares the namespaces in scope at the
   * EncryptedData element, and puts the nodes parsed in place of the EncryptedData element.
   */
  private void replace(Element encryptedData, byte[] plain)
    throws DecryptorException
  {
    Node parent = encryptedData.getParentNode();
    Hashtable inScope = new Hashtable();
    // Walks from the parent up to the root element, keeping the first binding seen per prefix, so
    // the nearest declaration wins. Example: parent xmlns:a="u2" and grandparent xmlns:a="u1" give
    // a -> u2.
    for (Node n = parent; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
      NamedNodeMap attributes = n.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr a = (Attr) attributes.item(i);
        if (XMLNS.equals(a.getNamespaceURI()) && !inScope.containsKey(prefix(a))) {
          inScope.put(prefix(a), a.getValue());
        }
      }
    }
    StringBuffer wrapper = new StringBuffer("<dummy");
    for (Enumeration e = inScope.keys(); e.hasMoreElements();) {
      String prefix = (String) e.nextElement();
      // & is escaped first so the entities added after it are not escaped again. Example: a&b<c
      // becomes a&amp;b&lt;c.
      String uri = ((String) inScope.get(prefix)).replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
      wrapper.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"").append(uri).append('"');
    }
    wrapper.append('>');

    Document fragment;
    try {
      // The wrapper lets the plaintext be several elements or mixed content, not just one element,
      // and gives it the namespaces it relies on. The octets are read as UTF-8.
      String text = wrapper.toString() + new String(plain, "UTF8") + "</dummy>";
      fragment = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(text.getBytes("UTF8")),
          null, DOMUtils.VALIDATION_NO_, null, null);
    } catch (UnsupportedEncodingException e) {
      throw new DecryptorException("Decryptor.13", e);
    } catch (Exception e) {
      throw new DecryptorException("Decryptor.14", e);
    }

    Vector nodes = new Vector();
    try {
      for (Node n = fragment.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
        // The parsed nodes belong to the fragment document and must be imported, deeply, before
        // insertion.
        Node imported = m_DOMdocument.importNode(n, true);
        if (imported.getNodeType() == Node.ELEMENT_NODE) {
          dropRedundantDeclarations((Element) imported, inScope);
        }
        nodes.addElement(imported);
      }
    } catch (Exception e) {
      throw new DecryptorException("Decryptor.07", e);
    }

    try {
      // The next sibling is taken before removal. When it is null, insertBefore appends at the
      // end, so the original order is kept.
      Node next = encryptedData.getNextSibling();
      parent.removeChild(encryptedData);
      for (int i = 0; i < nodes.size(); i++) {
        parent.insertBefore((Node) nodes.elementAt(i), next);
      }
    } catch (Exception e) {
      throw new DecryptorException("Decryptor.15", e);
    }
  }

  /** @return the prefix a namespace declaration declares, "" for the default namespace */
  private static String prefix(Attr declaration)
  {
    // Example: xmlns:ds gives "ds", and xmlns gives "".
    return "xmlns".equals(declaration.getName()) ? "" : declaration.getLocalName();
  }

  /**
   * Removes the namespace declarations of the element and its descendants that repeat the
   * binding in scope, the serializer's additions to the encrypted octets.
   */
  private static void dropRedundantDeclarations(Element element, Hashtable inScope)
  {
    Hashtable scope = inScope;
    NamedNodeMap attributes = element.getAttributes();
    // Walked backwards because removing an attribute shifts the later indices of the map.
    for (int i = attributes.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attributes.item(i);
      if (!XMLNS.equals(a.getNamespaceURI())) {
        continue;
      }
      // A declaration equal to the binding in scope is removed, and a different one is kept and
      // scopes the children. The map is cloned at the first change, so the scopes of the caller
      // and of sibling elements stay untouched.
      if (a.getValue().equals(scope.get(prefix(a)))) {
        element.removeAttributeNode(a);
      } else {
        if (scope == inScope) {
          scope = (Hashtable) inScope.clone();
        }
        scope.put(prefix(a), a.getValue());
      }
    }
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        dropRedundantDeclarations((Element) n, scope);
      }
    }
  }
}
