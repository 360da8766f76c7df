package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <code>Signer</code> provides a basic interface for accessing the signer-specific portions of a signature generation process. 
 * The appropriate constructor must be used in order to set up the signature generation accordingly.
 *
 */
public class Signer extends SignatureHandlerBase
{
  /**
   * A reference to the signer's signature object.
   */
  protected SignerSignature signature_;
     
  /**
   * Constructs a <code>Signer</code> that is not yet connected to a document. 
   * A new document with a <code>Signature</code> root element is set up.
   * @param uri The URI that is used to reference the signed data object. 
   * @throws iaik.ixsil.exceptions.SignatureHandlerException If an error occurs.
   */
  public Signer (URI uri) throws SignatureHandlerException
  {
    super (uri);
    // useCase_ is set to true in every Signer constructor, after the super constructor has run.
    useCase_ = true;
    try
    {
      // set up the OM signature Document 
      Element rootElem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      // The prefix is expected to end with a colon. For example "ds:" becomes the declaration name
      // "xmlns:ds", while an empty prefix declares the default namespace with "xmlns".
      String nsPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
      String xmlnsStr = "";
      try
      {
        // shall the default namespace be declared?
        if ("".equals(nsPrefix))
        {
          xmlnsStr = "xmlns";
        } else
        {
          // store the namespace prefix of the XMLSignature elements without a trailing ':', to be able to create namespace prefixed elements
          xmlnsStr = "xmlns" + ":" + nsPrefix.substring(0, nsPrefix.length() - 1);
        }
        // Declaring the namespace on the root lets the prefixed signature elements serialize
        // correctly without relying on declarations made elsewhere.
        rootElem.setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsStr, "http://www.w3.org/2000/09/xmldsig#");
      } catch (Exception e)
      {
        throw e;
      }
      // add the root element to the document
      signatureDocOM_.appendChild(rootElem);
      // The Signature element is attached to the document before the signature object is built on
      // it.
      signature_ = new Signature2(rootElem, this);
    }
    catch (Exception e)
    {
      // Any failure during setup, including a configuration or prefix problem, is reported as a
      // SignerException "Signer.01".
      throw new SignerException("Signer.01", e);
    }
  } // Signer(URI)
  
  /**
   * Construct a <code>Signer</code> for the creation of an internal signature in the given <code>Document</code>.
   * @param owningDoc The document that the signature is built for and contains the data objects that shall be signed.
   * @param uri The URI that is used to reference the signed data object. 
   * @param signaturePosition The position structure that indicates the container element and the offset where the signature is inserted.
   * @throws iaik.ixsil.exceptions.SignatureHandlerException If the signature cannot be inserted at the given position or if an error occurs otherwise.
   * @throws java.lang.IllegalArgumentException If <code>signaturePosition</code> is <code>null</code>.
   */
  public Signer (Document owningDoc, URI uri, Position signaturePosition) throws SignatureHandlerException
  {
    super (owningDoc, uri);
    Utils.checkArgForNull(signaturePosition, "signaturePosition");
    useCase_ = true;
    insertSignature(signaturePosition);
  } // Signer(Document, URI, Position)
	
  /**
   * Construct a <code>Signer</code> for the creation of an internal signature inside the given container element.
   * @param containerElem The element that shall become the container for signature.
   * @param uri The URI that is used to reference the signed data object. 
   * @param offset The offset of the position as a child of the container element as given above.
   * @throws iaik.ixsil.exceptions.SignatureHandlerException If the offset is out of bounds or if an error occurs otherwise.
   */
  public Signer (Element containerElem, URI uri, int offset) throws SignatureHandlerException
  {
    // containerElem is dereferenced before the super call completes, so a null container fails
    // with a NullPointerException, not an IllegalArgumentException.
    super (containerElem.getOwnerDocument(), uri);
    useCase_ = true;
    insertSignature(containerElem, offset);
  } // Signer(Element, URI, int)

  /**
   * Construct a <code>Signer</code> for the creation of an internal signature in the document read from the given input stream.
   * @param sigDocStream The input stream that represents the document in XML format. 
   * @param uri The URI that is used to reference the signed data object. 
   * @param signaturePosition The position structure that indicates the container element and the offset where the signature is inserted.
   * @throws iaik.ixsil.exceptions.SignatureHandlerException If an error occurs.
   */
  public Signer (InputStream sigDocStream, URI uri, Position signaturePosition) throws SignatureHandlerException
  {
    this(sigDocStream, uri, signaturePosition, null, null); 
  } // Signer(InputStream, URI, Position)
  
  /**
   * Construct a <code>Signer</code> for the creation of an internal signature in the document read from the given input stream.
   * @param sigDocStream The input stream that represents the document in XML format. 
   * @param uri The URI that is used to reference the signed data object. 
   * @param signaturePosition The position structure that indicates the container element and the offset where the signature is inserted.
   * @param mainIDAttrName The name that a main ID attribute of some data object must have to be recognized.
   * @param mainIDAttrNamespaceURI The namespace URI that must be associated with names for a main ID attribute of some data object to be recognized.
   * @throws iaik.ixsil.exceptions.SignatureHandlerException If an error occurs.
   * @throws java.lang.IllegalArgumentException If <code>signaturePosition</code> is <code>null</code>.
   */
  public Signer (InputStream sigDocStream, URI uri, Position signaturePosition, String mainIDAttrName, String mainIDAttrNamespaceURI) throws SignatureHandlerException
  {
    super(sigDocStream, uri, mainIDAttrName, mainIDAttrNamespaceURI);
    Utils.checkArgForNull(signaturePosition, "signaturePosition");
    useCase_ = true;
    insertSignature(signaturePosition);
  } // Signer(InputStream, URI, Position, String, String)

  /**
	 * Create a <code>Manifest</code> object for collecting the references for data objects to be signed by this Signer.
	 * @return The signer manifest object.
   */
  public SignerManifest createManifest()
  {
    try
    {
      Element elem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Manifest");
      return new Manifest2(elem, this);
    }
    catch (ManifestException me)
    {
      throw new IXSILRuntimeException("IXSILRuntime.01", me);
    }
  } // createManifest()

  /**
   * Create a <code>SignatureProperties</code> object for collecting signature properties for introducing additional, signer-specific data in the signature.
   * @return The signature properties object. The object was created on the signature document and can be filled by the signer.
   */
  public SignatureProperties createSignatureProperties()
  {
    // The properties are created on the signature document, so they can later be added to an
    // Object there without being imported.
    return new SignatureProperties(signatureDocOM_, null);
  } // createSignatureProperties()

  /**
   * This method returns the <code>Signature</code> object used by this <code>Signer</code>. 
   * @return The signature object for the signer.
   */
  public SignerSignature getSignature()
  {
    return signature_;
  } // getSignature()

  /**
	 * This method returns the <code>signatureDocOM_</code> field of this <code>Signer</code> as an OM DOM document, withdrawing the distribution of namespace declarations.
	 * If the <code>Signer</code> object has been connected to a <code>Document</code> during construction, it will be that document with the <code>Signature</code> element inserted.
	 * @return The document representing the signature document.
	 */
  public Document toDocument()
  {
    // The namespace declarations are withdrawn every time this method is called, before the live
    // document (not a copy) is returned.
    withdrawDistributedNSDeclarations();
    return (signatureDocOM_);
  } // toDocument()


  /**
   * This method inserts the signature element into the given container element at the given offset.
   * It is called by the different constructors for this object.
   * @param containerElem The element that shall become the container for signature.
   * @param offset The offset of the position as a child of the container element as given above; <code>-1</code> or the number of child nodes appends the signature at the end.
   * @throws iaik.ixsil.exceptions.SignatureHandlerException If the offset is out of bounds or if an error occurs otherwise.
   */
  protected void insertSignature(Element containerElem, int offset) throws SignatureHandlerException
  {
    try
    {
   // set up the signature object in the document at the specified position.
      Element containerdocElem = containerElem;
      // set up the OM signature Document  
      // create the signature element ...
      Element rootElem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      // distribute the required namespace declarations
      String nsPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
      String xmlnsStr = "";
      try
      {
        // shall the default namespace be declared?
        if ("".equals(nsPrefix))
        {
          xmlnsStr = "xmlns";
        } else
        {
          // store the namespace prefix of the XMLSignature elements without a trailing ':', to be able to create namespace prefixed elements
          xmlnsStr = "xmlns" + ":"
            + nsPrefix.substring(0, nsPrefix.length() - 1);
        }
        rootElem.setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsStr, "http://www.w3.org/2000/09/xmldsig#");
      } catch (Exception e)
      {
        throw e;
      }
      // insert the signature element as a child at the specified position
      
      NodeList containerE = containerdocElem.getChildNodes();
   
      // this second signature element is not used
      signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      int length = containerE.getLength();
      // first check if the offset is in bounds
      if ((offset < -1) || (offset > length))
      {
        java.lang.Object[] args = {containerElem.getNodeName(), new Integer(offset)};
        throw new SignerException("Signer.02", args);
      }
      // are we inserting? 
      if ((offset < length) && (offset >= 0))
      {
          containerdocElem.insertBefore(rootElem, containerE.item(offset));
      } else // or do we just have to append it as child element at the end of the container
        {containerdocElem.appendChild(rootElem);}
      signature_ =new Signature2(rootElem, this);
   }
    catch (Exception e)
    {
      // A SignerException from the bounds check is passed on unchanged, so the caller still sees
      // "Signer.02" instead of the generic "Signer.03".
      if (e instanceof SignerException)
      {throw (SignerException)e;}
      throw new SignerException("Signer.03", e);
    }
  } // insertSignature(Element, int)

  /**
   * Method that inserts the signature element into the signature document at the given position.
   * @param position The position structure that indicates the container element and the offset where the signature is inserted.
   * @throws iaik.ixsil.exceptions.SignatureHandlerException If the offset is out of bounds or if an error occurs otherwise.
   */
  protected void  insertSignature(Position position) throws SignatureHandlerException
  {
    try
    {
      XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
      // set up the xpath utils
      // note that we have to take the signature object's document for evaluating the expression
      xPathUtils.setupContext(position.containerXPathExpr_, signatureDocOM_.getDocumentElement(), position.containerXPathPrefixes_, null);
      // only the context node can be returned
      Element contextElem = xPathUtils.selectElement(signatureDocOM_.getDocumentElement());
  
      // set up the OM signature Document  
      // create the signature element ...
      Element rootElem = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      // distribute the required namespace declarations
      String nsPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
      String xmlnsStr = "";
      try
      {
        // shall the default namespace be declared?
        if ("".equals(nsPrefix))
        {
          xmlnsStr = "xmlns";
        } else
        {
          // store the namespace prefix of the XMLSignature elements without a trailing ':', to be able to create namespace prefixed elements
          xmlnsStr = "xmlns" + ":"
            + nsPrefix.substring(0, nsPrefix.length() - 1);
        }
        rootElem.setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsStr, "http://www.w3.org/2000/09/xmldsig#");
      } catch (Exception e)
      {
        throw e;
      }
      // insert the signature element as a child at the specified position
      
      NodeList contextE = contextElem.getChildNodes();
   
      // this second signature element is not used
      signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      // first check if the offset is in bounds
      if ((position.containerOffset_ < 0) || (position.containerOffset_ > contextE.getLength()))
      {
        java.lang.Object[] args = {position.containerXPathExpr_, new Integer(position.containerOffset_)};
        throw new SignerException("Signer.02", args);
      }
      // are we inserting? 
      if (position.containerOffset_ < contextE.getLength())
      {
          contextElem.insertBefore(rootElem, contextE.item(position.containerOffset_));
      } else // or do we just have to append it as child element at the end of the container
        {contextElem.appendChild(rootElem);}
      // The signature object is built only after the element has been placed, so it wraps the
      // element at its final position.
      signature_ =new Signature2(rootElem, this);
   }
    catch (Exception e)
    {
      if (e instanceof SignerException)
      {throw (SignerException)e;}
      throw new SignerException("Signer.03", e);
    }
  } // insertSignature(Position)

 
} // class Signer
