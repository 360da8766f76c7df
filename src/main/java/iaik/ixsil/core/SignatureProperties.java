package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This class implements the <code>ds:SignatureProperties<code> structure in an XML Signature. 
 * It is always a container in a <code>ds:Object</code> container. 
 *  
 */
public class SignatureProperties implements SignerSignatureProperties, VerifierSignatureProperties
{
  /**
   * The id of the signature properties.
   */
  protected String id_;
  /**
   * The DOM element that represents the signature properties container in the XML Signature.
   */
  protected Element signaturePropertiesDOMElem_;
  /**
   * Collects all signature properties objects that are added as child containers.
   */
  protected List signatureProperties_;
  /**
   * The set that contains Java <code>Element</code>s with IDs that are properties of the <code>ds:SignatureProperties</code> of this container.  
   */
  protected Set signaturePropertyElemsWithID_;
  /**
   * Indicates if this SignatureProperties object has been added to a SignerObject or a VerifierObject container.  
   */
  protected boolean addedToContainer_;

  /**
   * Constructor that constructs an <code>SignatureProperties<code> container from an existing element, which came from a payload document.
   * If <code>elem</code> does not have the given <code>owningDoc</code> as its <code>ownerDocument</code>, <code>elem</code> is imported into <code>owningDoc</code>.
   * @param elem The element that represents the element that represents the signature properties, which is part of a payload document.
   * @param owningDoc The document that the signature properties container will belong.
   * @throws java.lang.IllegalArgumentException If <code>elem</code> or <code>owningDoc</code> is <code>null</code>.
   */
  protected SignatureProperties(Element elem, Document owningDoc)
  {
    // The document is checked first because it is needed for the import below.
    Utils.checkArgForNull(owningDoc, "owningDoc");    
    Utils.checkArgForNull(elem, "propertiesDOMElem");    

    // if the element is not from OM DOM tree
    if (elem.getOwnerDocument() != owningDoc)
    {elem = (Element)owningDoc.importNode(elem, true);}

    signaturePropertiesDOMElem_ = elem;
    signatureProperties_ = new ArrayList();
    signaturePropertyElemsWithID_ = new HashSet();
    addedToContainer_ = false;
    // initialize the signature properties and id value
    id_ = signaturePropertiesDOMElem_.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
    // get all the properties; collect them first, since adding a property moves its element to the end
    List propertyElems = new ArrayList();
    // The lookup index is one-based: 1 selects the first ds:SignatureProperty child, 2 the second,
    // and so on.
    int index = 1;
    Element property = DOMUtils.getChildElementByTagNameNS(elem, "http://www.w3.org/2000/09/xmldsig#", 
        "SignatureProperty", index);          
    while (property != null)
    {
      propertyElems.add(property);
      property = DOMUtils.getChildElementByTagNameNS(elem, "http://www.w3.org/2000/09/xmldsig#", 
          "SignatureProperty", ++index);       
    }
    // The properties are added only after all of them have been collected. Each add appends the
    // element to the end of this element, which would shift the one-based indexes used by the
    // lookup loop above.
    for (int i = 0; i < propertyElems.size(); i++)
    {addSignatureProperty(new SignatureProperty((Element)propertyElems.get(i), owningDoc));}
  } // SignatureProperties(Element, Document)

  /**
   * Constructor that constructs an empty <code>SignatureProperties<code> container to be added to some signature properties object.
   * @param owningDoc The document that will become the owning document of the signature properties object.
   * @param id The requested ID attribute value for the signature properties, which is optional. It can be set later by <code>setId(String)</code> if <code>null</code> is given.
   * @throws java.lang.IllegalArgumentException If <code>owningDoc</code> is <code>null</code>.
   */
  protected SignatureProperties(Document owningDoc, String id)
  {
    // Unlike the element-based constructor, no id is read here; id_ stays null unless a non-null
    // id is given.
    Utils.checkArgForNull(owningDoc, "owningDoc");    

    signatureProperties_ = new ArrayList();
    signaturePropertyElemsWithID_ = new HashSet();
    addedToContainer_ = false;
    // initialize the signature properties 
    signaturePropertiesDOMElem_ = owningDoc.createElementNS ("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureProperties");
    // set and initialize the id attribute
    if (id != null)
    {
      signaturePropertiesDOMElem_.setAttributeNS (IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id", id);      
      id_ = id;
    }
  } // SignatureProperties(Document, String)

  /**
   * Method that creates a signature property from the given element and returns it.
   * @param elem The already existing element that shall be contained in the property object.
   * @return The new signature property object. It has been created with the same owner document as this signature properties object.
   */
  @Override
  public SignatureProperty createSignatureProperty(Element elem)
  {
    // The property is created on the properties' own owner document, so adding it later never
    // needs an import.
    return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(), elem);
  } // createSignatureProperty(Element)

  /**
   * Method that creates a signature property from the given document fragment and returns it.
   * @param docFrag The already existing document fragement that shall be contained in the property object.
   * @return The new signature property object. It has been created with the same owner document as this signature properties object.
   */
  @Override
  public SignatureProperty createSignatureProperty(DocumentFragment docFrag)
  {
    return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(), docFrag);
  } // createSignatureProperty(DocumentFragment)

  /**
   * Method that creates a signature property from the given string and returns it.
   * @param target The string content for the new signature property.
   * @return The new signature property object. It has been created with the same owner document as this signature properties object.
   */
  @Override
  public SignatureProperty createSignatureProperty(String target)
  {
    return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(), target);
  } // createSignatureProperty(String)

  /**
   * Method that adds a signature property object as a child container and inserts it as a child node at the end.
   * The <code>SignatureProperty.addedToContainer_</code> attribute is set to <code>true</code> and the property is added to the signature property objects.
   * @param signatureProperty The signature property object that shall be added.
   * @return The added signature property if the addition was successful; otherwise <code>null</code> is returned.
   * @throws java.lang.IllegalArgumentException If <code>signatureProperty</code> is <code>null</code>.
   */  
  @Override
  public SignatureProperty addSignatureProperty (SignatureProperty signatureProperty)
  {
    // The checks below run in a fixed order and all happen before any state changes. A refused
    // property leaves both the DOM and the lists untouched.
    Utils.checkArgForNull(signatureProperty, "signatureProperty");
    // not possible if this signature properties object has already been added to a container
    if (addedToContainer_ == true)
    {return null;}
    // not possible if the property has already been added to this or any other signature properties object
    if (signatureProperty.addedToContainer_ == true)
    {return null;}
    // not possible if the property has no target
    if (signatureProperty.target_ == null)
    {return null;}
    // check for and store a possible ID attribute
    if (signatureProperty.getId() != null)
    {signaturePropertyElemsWithID_.add(signatureProperty.containerDOMElem_);}
    // append the property to the signature properties
    signaturePropertiesDOMElem_.appendChild(signatureProperty.containerDOMElem_);
    signatureProperties_.add(signatureProperty);
    // This flag is what stops the same property from being added a second time, here or to another
    // SignatureProperties.
    signatureProperty.addedToContainer_ = true;
    return signatureProperty;    
  } // addSignatureProperty(SignatureProperty)
	
  /**
   * This method removes the given <code>SignatureProperty</code> object and removes the property as a child container.
   * The <code>SignatureProperty.addedToContainer_</code> attribute is set to <code>false</code> if the removal was successful.
   * This method does not succeed if this signature properties object has already been added to a container.
   * @param signatureProperty The signature property object that shall be removed from this signature properties container.
   * @return The signature property object if it could be removed successfully; otherwise <code>null</code> is returned.
   * @throws java.lang.IllegalArgumentException If <code>signatureProperty</code> is <code>null</code>.
   */  
	@Override
	public SignatureProperty removeSignatureProperty (SignatureProperty signatureProperty)
	{
    // Removal mirrors addition: the ID set, the DOM child, the list and the flag are all reverted,
    // so the property can be added again afterwards.
    Utils.checkArgForNull(signatureProperty, "signatureProperty");
    // not possible if this signature properties object has already been added to a container
    if (addedToContainer_ == true)
    {return null;}
    // not possible if the property is not contained in this signature properties object
    if (signatureProperties_.contains(signatureProperty) == false)
    {return null;}
    // check for and remove a possible ID attribute
    if (signatureProperty.getId() != null)
    {signaturePropertyElemsWithID_.remove(signatureProperty.containerDOMElem_);}
    // remove the property from the signature properties
    signaturePropertiesDOMElem_.removeChild(signatureProperty.containerDOMElem_);
    signatureProperties_.remove(signatureProperty);
    signatureProperty.addedToContainer_ = false;
    return signatureProperty;    
	} // removeSignatureProperty(SignatureProperty)

  /**
   * This method returns the array of signature property objects that have been added by the 
   * <code>addSignatureProperty(SignatureProperty)</code> method. 
   * @return The array of signature property objects or <code>null</code> if there are none.
   */
	@Override
	public SignatureProperty [] getSignatureProperties()
	{
	  // When there are no properties the method returns null rather than an empty array, so
	  // callers must check for null.
	  if (signatureProperties_.size() == 0)
	  {return null;}
	  SignatureProperty [] signatureProperties = new SignatureProperty [signatureProperties_.size()];
	  for (int i = 0; i < signatureProperties_.size(); i++)
	  {signatureProperties[i] = (SignatureProperty)signatureProperties_.get(i);}
	  return signatureProperties;
	} // getSignatureProperties()

  /**
   * Method that returns the id attribute of the signature properties object.
   * @return The id attribute.
   */
  @Override
  public String getId()
  {
    return id_;  
  } // getId()

  /**
   * Method that sets the id attribute to the given value. Must not be set if the signature properties object is already added to a container.
   * @param id The id value.
   */
  @Override
  public void setId (String id)
  {
    if (addedToContainer_ == true)
    {return;}
    id_ = id;
    DOMUtils.setAttribute(signaturePropertiesDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
  } // setId(String)
		
  /**
	 * Method that returns a clone of the DOM element representing the signature properties in the DOM tree that is being built or parsed. 
	 * @return The cloned DOM element that represents this signature properties object.
	 */
  @Override
  public Element toElement()
  {
    return (Element)signaturePropertiesDOMElem_.cloneNode(true);
  } // toElement()

} // class SignatureProperties
