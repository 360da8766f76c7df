package iaik.ixsil.core;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPointerReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Class that applies the functionality of a XML signature that is common
 * to the use cases of signing and verifying.
 */
abstract class SignatureHandlerBase {

  /**
   * Contains the DOM OM of the signature document to handle.
   */
  protected Document signatureDocOM_;
  /**
   * Contains the parameters and settings that are used during the dereferencing
   * of By-URI References (URI="...").
   */
  protected URIResolverParameters uriResolverParameters_;
  /**
   * If true indicates that the class is running in signing use case. If not (false) the class is running in verifying use case.
   * This flag usually will be set in the constructors.
   */
  protected boolean useCase_;

  /**
   * Since useCase_ defaults to false, a handler counts as verifying until a constructor sets
   * otherwise.
   */
  protected static final boolean SIGNING_ = true;
  protected static final boolean VERIFYING_ = false;

  /**
   * Stands in for a null base URI, so the absolute-URI check still passes.
   */
  private final static String placeholderUri = "null://null/null";
  protected List addedNSDecls_;

  /**
   * True when the document was parsed with schema validation, or was passed in as a DOM.
   */
  protected boolean validated_; // states whether sig is validated or not

  /*
   *  Constructors
   */

  /**
   * Creates a new instance in the use case of signing.
   */
  protected SignatureHandlerBase(URI signatureDocBaseURI) throws SignatureHandlerException {

    Utils.checkArgForNull(signatureDocBaseURI, "signatureDocBaseURI");
    Utils.checkArgForCondition("signatureDocBaseURI", !signatureDocBaseURI.isAbsolute());
    uriResolverParameters_ = new URIResolverParameters(signatureDocBaseURI);
    // Must follow the creation of uriResolverParameters_, because the external resolver is built
    // from its baseURI_.
    this.initResolvers();
    try {
      signatureDocOM_ = DOMUtils.createDocumentFromScratch();
    } catch(Exception ex) {
      throw(new SignatureHandlerException("SignatureHandler.01", ex));
    }
  }
  /**
   * Creates a new instance in the use case of verifying.
   * @param signatureDocStream signatuer doc stream
   * @param signatureDocBaseURI sig doc uri
   * @exception SignatureHandlerException
   */
  protected SignatureHandlerBase
  (InputStream    signatureDocStream,
   URI            signatureDocBaseURI,
   String         schemaSourceKeyUri,
   String         schemaSourceUri) throws SignatureHandlerException {

    Utils.checkArgForNull(signatureDocStream, "signatureDocStream");
    try {
      if (signatureDocBaseURI == null) {
        signatureDocBaseURI = new URI(placeholderUri);
      }
    } catch (URIException e) {
       // This never happens
    }
    // Never null on this path, because of the substitution above.
    Utils.checkArgForNull(signatureDocBaseURI, "signatureDocBaseURI");
    Utils.checkArgForCondition
      ("signatureDocBaseURI", !signatureDocBaseURI.isAbsolute());

    try {
      uriResolverParameters_ = new URIResolverParameters(signatureDocBaseURI);
      this.initResolvers();
      // The stream is read fully into bytes so the document can be parsed a second time if the
      // first parse fails.
      byte[] barray = Utils.readFromInputStream(signatureDocStream);
      
      try {
        // Mode 0 with schema sources. Any failure only clears validated_ and falls back to the
        // parse below.
        signatureDocOM_ = DOMUtils.createDocumentFromXMLInstance(
          new ByteArrayInputStream(barray),
          uriResolverParameters_.baseURI_,
          0,
          schemaSourceKeyUri, // schema validation
          schemaSourceUri); // schema validation
        validated_ = true;
      } catch (Exception e) {
        validated_ = false;
      }
      
      // Mode 1 without schema. A failure here ends construction with "SignatureHandler.02".
      if (!validated_) { // try again, this time without schema source
        signatureDocOM_ = DOMUtils.createDocumentFromXMLInstance(
          new ByteArrayInputStream(barray),
          uriResolverParameters_.baseURI_,
          1,
          null, null); // do not apply schema validation
      }
      
    } catch(Exception ex) {
      throw(new SignatureHandlerException("SignatureHandler.02", ex));
    }
  }
  
  /**
   * Creates a new instance using the supplied argument signatureDocOM.
   */
  protected SignatureHandlerBase(Document signatureDocOM, URI signatureDocBaseURI) {

    Utils.checkArgForNull(signatureDocOM, "signatureDocOM");
    try {
      if (signatureDocBaseURI == null) {
        signatureDocBaseURI = new URI(placeholderUri);
      }
    } catch (URIException e) {
      // This never happens
    }
    Utils.checkArgForNull(signatureDocBaseURI, "signatureDocBaseURI");
    Utils.checkArgForCondition("signatureDocBaseURI", !signatureDocBaseURI.isAbsolute());

    signatureDocOM_ = signatureDocOM;
    // A supplied DOM is taken as validated. Verifier then keeps its Signature element unless told
    // to replace it.
    validated_ = true;
    uriResolverParameters_ = new URIResolverParameters(signatureDocBaseURI);
    this.initResolvers();
  }

  /*
   *  Public access methods (set internal and external reference resolver) - they apply to verifier as well as signer classes
   */

  /**
   * Explicitly sets the "class / method implementation" for the dereferencing of a By-ID- or By-Same-URI-Reference.
   * This interface is normaly only used if the default XPointerReferenceResolver is not wanted,
   * e.g. do do some caching.
   * Note: The given resolver argument is checked with iaik.ixsil.util.Utils#checkArgForNull().
   */
  public void setInternalRefResolver(InternalReferenceResolverInterface internalRefResolver) {
    Utils.checkArgForNull(internalRefResolver, "internalRefResolver");
    uriResolverParameters_.internalRefResolver_ = internalRefResolver;
  }
  /**
   * Explicitly sets the "class / method implementation" for the dereferencing of a By-URI-Reference.
   * This interface is normaly only used if the default ExternalReferenceResolverImpl is not wanted,
   * e.g. to use proxies.<br>
   * Note: The given resolver argument is checked with iaik.ixsil.util.Utils#checkArgForNull().
   */
  public void setExternalRefResolver(ExternalReferenceResolverInterface externalRefResolver) {
    Utils.checkArgForNull(externalRefResolver, "externalRefResolver");
    uriResolverParameters_.externalRefResolver_ = externalRefResolver;
  }

  /*
   *  "Private" Methods
   */

  /**
   * Initializes the default internal and external reference resolvers used for URI resolution.
   */
  protected void initResolvers() {
    // Resets both resolvers to the defaults, so setInternalRefResolver and setExternalRefResolver
    // take effect only when called after construction.
    uriResolverParameters_.internalRefResolver_ = new XPointerReferenceResolver();
    uriResolverParameters_.externalRefResolver_ =
      new ExternalReferenceResolverImpl(uriResolverParameters_.baseURI_);
  }

  /**
   * This method has been defined to conveniently withdraw the added NS declarations
   * that were added to the signature doc due to distributed NS decl of inclusive C14N.
   * It withdraws the NS declarations (on document element level).
   */
  public void withdrawDistributedNSDeclarations() {
    // Runs at most once per recorded list, because the list is cleared afterwards. It does nothing
    // without an element or recorded declarations.
    if ((addedNSDecls_ != null) && (signatureDocOM_.getDocumentElement() != null)) {
      Transform.withdrawDistributedNSDeclarations
        (signatureDocOM_.getDocumentElement(), addedNSDecls_);
      addedNSDecls_ = null;
    }
  }
}
