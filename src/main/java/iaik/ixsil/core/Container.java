package iaik.ixsil.core;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This class defines the protected super constructor for concrete classes to create DOM elements for containers in signers.
 *
 */
public abstract class Container
{
  /**
   * The DOM element that represents the container in the XML Signature.
   */
  protected Element containerDOMElem_;

  /**
   * Constructor that constructs a container from an existing element, which came from a payload DOM.
   * If <code>containerDOMElem</code> does not have the given <code>owningDoc</code> as its <code>ownerDocument</code>, it is imported into it.
   * @param containerDOMElem The element that represents the DOM element that represents the container, which is part of a payload DOM.
   * @param owningDoc The document that the container will belong.
   * @throws java.lang.IllegalArgumentException If <code>containerDOMElem</code> or <code>owningDoc</code> is <code>null</code>.
   */
  protected Container (Element containerDOMElem, Document owningDoc)
  {
    // Both arguments are checked before either is dereferenced, so a null argument fails with an
    // IllegalArgumentException instead of a NullPointerException.
    Utils.checkArgForNull(containerDOMElem, "containerDOMElem");
    Utils.checkArgForNull(owningDoc, "owningDoc");
    // if the element is not from OM DOM tree, import it
    containerDOMElem_ = (containerDOMElem.getOwnerDocument() == owningDoc) ? containerDOMElem : (Element)owningDoc.importNode(containerDOMElem, true);
  } // Container(Element, Document)

  /**
   * Constructor that constructs a container from the given element name and text content. 
   * @param owningDoc The document that will own the container.
   * @param elementTagName The tagname of the object to create without namespace prefix, e.g., <code>Object</code>.
   * @param content The text content of the object element. 
   * @throws java.lang.IllegalArgumentException If <code>owningDoc</code> or <code>content</code> is <code>null</code>; or if <code>elementTagName</code> has length 0.
   */
  protected Container (Document owningDoc, String elementTagName, String content)
  {
    Utils.checkArgForNull(owningDoc, "owningDoc");
    Utils.checkArgForNull(content, "elementTagName");
    Utils.checkArgForCondition("elementTagName", (elementTagName.length()== 0));
    Utils.checkArgForNull(content, "content");
    // The configured prefix is prepended verbatim, so it must already carry its trailing colon
    // (for example "ds:" gives "ds:Object"), or be empty for the default namespace.
    containerDOMElem_ = owningDoc.createElementNS ("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + elementTagName);
    // The content is stored as one text node, so markup characters in the string stay character
    // data rather than becoming child elements.
    containerDOMElem_.appendChild(owningDoc.createTextNode(content));    
  } // Container(Document, String, String )

  /**
   * Constructor that constructs a container from the given element name, having the given element as a child element. 
   * If <code>content.getOwnerDocument()</code> is not the same as the given <code>owningDoc</code>, <code>content</code> is imported into <code>owningDoc</code> first.
   * @param owningDoc The document that will own the container.
   * @param elementTagName The tagname of the object to create without namespace prefix, e.g., <code>Object</code>.
   * @param content The element that will be used as a child element of the object element. 
   * @throws java.lang.IllegalArgumentException If <code>owningDoc</code> or <code>content</code> is <code>null</code>; or if <code>elementTagName</code> has length 0.
   */
  protected Container (Document owningDoc, String elementTagName, Element content)
  {
    Utils.checkArgForNull(owningDoc, "owningDoc");
    Utils.checkArgForNull(content, "elementTagName");
    Utils.checkArgForCondition("elementTagName", (elementTagName.length()== 0));
    Utils.checkArgForNull(content, "content");
    // The new element is created in the XML Signature namespace whatever the tag name, so the tag
    // name selects only the local name.
    containerDOMElem_ = owningDoc.createElementNS ("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + elementTagName);
    // if the element is not from OM DOM tree, import/clone it
    if (content.getOwnerDocument() != owningDoc) 
    {containerDOMElem_.appendChild(owningDoc.importNode(content, true));}
    else // else just adopt it
    {containerDOMElem_.appendChild(content);}
  } // Container(Document, String, Element )

  /**
   * Constructor that constructs a container from the given element name, having the given document fragment as child content. 
   * If <code>content.getOwnerDocument()</code> is not the same as the given <code>owningDoc</code>, <code>content</code> is imported into <code>owningDoc</code> first.
   * @param owningDoc The document that will own the object.
   * @param elementTagName The tagname of the object to create without namespace prefix, e.g., <code>Object</code>.
   * @param content The document fragment that contains the element(s) that will be used as child elements of the object element. 
   * @throws java.lang.IllegalArgumentException If <code>owningDoc</code> or <code>content</code> is <code>null</code>; or if <code>elementTagName</code> has length 0.
   */
  protected Container (Document owningDoc, String elementTagName, DocumentFragment content)
  {
    Utils.checkArgForNull(owningDoc, "owningDoc");
    Utils.checkArgForNull(content, "elementTagName");
    Utils.checkArgForCondition("elementTagName", (elementTagName.length()== 0));
    Utils.checkArgForNull(content, "content");
    containerDOMElem_ = owningDoc.createElementNS ("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + elementTagName);
    // if the document fragement is not from OM DOM tree, import/clone it
    if (content.getOwnerDocument() != owningDoc)
    {containerDOMElem_.appendChild(owningDoc.importNode(content, true));}
    else // else just adopt it
    {containerDOMElem_.appendChild(content);}
  } // Container(Document, String, DocumentFragment)

  /**
   * Method that returns a clone of the <code>containerDOMElem_</code> field, i.e., a DOM element representing the container in the DOM tree that is being built or parsed.
   * @return The cloned DOM element that represents this container.
   */
  public Element toElement()
  {
    // A deep clone is returned, so callers cannot change the container's own element through the
    // result; changes made later to the container do not show up in earlier results either.
    return (Element)containerDOMElem_.cloneNode(true);
  } // toElement()
} // class Container
