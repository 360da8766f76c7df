package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This class implements the <code>ds:Object</code> structure.
 *
 */
public class Object extends Container
{
  /**
   * The id of the object.
   */
  protected String id_;
  /**
   * The MIME type of the object. Note that this value is advisory only; it has no functional value with respect to the cryptographic processing of the <code>ds:Reference</code> properties of the Object. However, the attribute is allowed by the schema and perhaps could be useful in an application-dependent manner. e.g. describing the type of content under the Object.
   */
  protected String mimeType_;
  /**
   * The encoding attribute is also advisory-- it is strongly recommended that the attribute be populated with a URI identifying the encoding in order to guide applications. However, it must not be used as authoritative in the processing of the Object.
   */
  protected String encoding_;
  /**
   * The set that contains the elements with IDs that are contained in this <code>ds:Object</code>.  
   */
  protected Set containedElemsWithID_;
  /**
   * Indicates if this object has been added to a signed or unsigned data content for an XML Signature.  
   */
  protected boolean addedToSignature_;

  /**
   * Constructor that constructs a <code>ds:Object</code> for the given DOM element, which is typically part of a payload XML Signature.
   * If <code>elem</code> does not have the given <code>owningDoc</code> as its <code>ownerDocument</code>, <code>elem</code> is imported into <code>owningDoc</code>.
   * @param elem The DOM element for the Object.
   * @param owningDoc The document that the Object will belong.
   * @throws java.lang.IllegalArgumentException If <code>elem</code> or <code>owningDoc</code> is <code>null</code>.
   */
  protected Object(Element elem, Document owningDoc)
  {
    // The super constructor may import the element, but the attributes below are still read from
    // the passed element; an imported copy carries the same attributes.
    super (elem, owningDoc);
    containedElemsWithID_ = null;
    addedToSignature_ = false;
    // get all attributes and set the fields of this object
    id_ = elem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
    mimeType_ = elem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "MimeType");
    encoding_ = elem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Encoding");
  } // Object (Element, Document)

  /**
   * Constructor that constructs a <code>ds:Object</code> having the given text data as content.
   * @param owningDoc The document that will own the Object.
   * @param data The data that shall be contained in the Object. 
   */
  protected Object(Document owningDoc, String data)
  {
    super (owningDoc, "Object", data);
    containedElemsWithID_ = null;
    addedToSignature_ = false;
  } // Object(Document, String)

  /**
   * Constructor that constructs a <code>ds:Object</code> having the given element as a child element.
   * If <code>dataElem.getOwnerDocument()</code> is not the same as the given <code>owningDoc</code>, <code>dataElem</code> is imported into <code>owningDoc</code> first.
   * @param owningDoc The document that will own the Object.
   * @param dataElem The element that shall be used as child element in the object element. 
   */
  protected Object(Document owningDoc, Element dataElem)
  {
    super (owningDoc, "Object", dataElem);
    containedElemsWithID_ = null;
    addedToSignature_ = false;
  } // Object(Document, Element)

  /**
   * Constructor that constructs a <code>ds:Object</code> having the given document fragment as child content.
   * If <code>dataDocFrag.getOwnerDocument()</code> is not the same as the given <code>owningDoc</code>, <code>dataDocFrag</code> is imported into <code>owningDoc</code> first.
   * @param owningDoc The document that will own the Object.
   * @param dataDocFrag The document fragment that contains the element(s) that shall be used as child elements in the object element. 
   */
  protected Object(Document owningDoc, DocumentFragment dataDocFrag)
  {
    super (owningDoc, "Object", dataDocFrag);
    containedElemsWithID_ = null;
    addedToSignature_ = false;
  } // Object(Document, DocumentFragment)

  /**
   * Constructor that constructs a <code>ds:Object</code> having the <code>ds:SignatureProperties</code> element of the given signature properties container as a child element.
   * The <code>SignatureProperties.addedToContainer_</code> is set to <code>true</code>.
   * @param owningDoc The document that will own the Object.
   * @param sigProps The signature properties that shall be used as child element in the object element. 
   */
  protected Object(Document owningDoc, SignatureProperties sigProps)
  {
    // If the element already belongs to owningDoc, it is moved under the new Object element rather
    // than copied, so later changes to the properties' DOM element show up inside this Object.
    super (owningDoc, "Object", sigProps.signaturePropertiesDOMElem_);
    containedElemsWithID_ = new HashSet();
    // The ID-bearing elements of the properties are copied into a new set, so this Object's set
    // does not change when the properties' set changes.
    containedElemsWithID_.addAll(sigProps.signaturePropertyElemsWithID_);
    // insert the Id-attribute containing element, if the signature properties have an id
    if (sigProps.id_ != null)
    {containedElemsWithID_.add(sigProps.signaturePropertiesDOMElem_);}
    addedToSignature_ = false;
    // Once marked, the properties reject further add, remove and setId calls, which keeps the
    // content that was moved into this Object fixed.
    sigProps.addedToContainer_ = true;
  } // Object(Document, SignatureProperties)

  /**
   * Constructor that constructs a <code>ds:Object</code> having the <code>ds:Manifest</code> element of the given manifest container as a child element.
   * The <code>addedToContainer_</code> field of the manifest is set to <code>true</code>.
   * @param owningDoc The document that will own the Object.
   * @param manifest The manifest that shall be used as child element in the object element. 
   */
  protected Object(Document owningDoc, Manifest2 manifest)
  {
    // As with the signature properties, a manifest element from the same document is moved under
    // the Object element, not copied.
    super (owningDoc, "Object", manifest.manifestDOMElem_);
    containedElemsWithID_ = new HashSet();
    containedElemsWithID_.addAll(manifest.referenceElemsWithID_);
    // insert the Id-attribute containing element, if the manifest has an id
    if (manifest.idAttr_ != null)
    {containedElemsWithID_.add(manifest.manifestDOMElem_);}
    addedToSignature_ = false;
    // Marking the manifest as added follows the same rule as for signature properties: it belongs
    // to exactly one container from now on.
    manifest.addedToContainer_ = true;
  } // Object(Document, Manifest2)

  /**
   * Method that returns the id attribute of the object.
   * @return The id attribute.
   */
  public String getId()
  {
    return id_;  
  } // getId()

  /**
   * Method that sets the id attribute to the given value. Must not be set if the object is already added to a signature.
   * @param id The id value.
   */
  public void setId (String id)
  {
    // After the Object has been added to a signature, the call is silently ignored; nothing
    // signals the caller that the id did not change.
    if (addedToSignature_ == true)
    {return;}
    id_ = id;
    // The field and the DOM attribute are updated together, so getId and the serialized element
    // always agree.
    DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
  } // setId(String)

  /**
   * Method that returns the mimeType attribute of the object.
   * @return The mimeType attribute.
   */ 
  public String getMimeType()
  {
    return mimeType_;  
  } // getMimeType()

  /**
   * Method that sets the mimeType attribute to the given value.
   * @param mimeType The mimeType value.
   */
  public void setMimeType (String mimeType)
  {
    mimeType_ = mimeType;
    DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "MimeType", mimeType);
  } // setMimeType(String)

  /**
   * Method that returns the encoding attribute of the object.
   * @return The encoding attribute.
   */ 
  public String getEncoding()
  {
    return encoding_;  
  } // getEncoding()

  /**
   * Method that sets the encoding attribute to the given value.
   * @param encoding The encoding value.
   */
  public void setEncoding (String encoding)
  {
    encoding_ = encoding;
    DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Encoding", encoding);
  } // setEncoding()

} // class Object
