package iaik.ixsil.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.xencrypt.core.TransformImplDecryption;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.VerifierException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that represents a xml signature (meant for verification). This signature usually is represented by a Signature element that is found in a given document,
 * but it also may be given as a element node itself.
 */
public class Verifier extends SignatureHandlerBase {

  /**
   * Intended to contain the XPath expression that selects the Signature element.
   */
  protected String signatureSelectorXPath_;
  /**
   * Contains the internally build representation of the xml signature.
   */
  protected Signature2 signature_;

  /*
   *  Constructors
   */

  /**
   * Creates a new instance using the supplied elementNode as the basis.
   * @param element Element containing the xml signature
   * @param uri Absolute URI which is used to retrieve referenced documents. This parameter can be null.
   * @exception SignatureHandlerException thrown if sthg. went wrong
   */
  public Verifier(Element element, URI uri) throws SignatureHandlerException {
    // A null element fails here with a NullPointerException, since its owner document is read
    // before any argument check.
    super(element.getOwnerDocument(), uri);
    useCase_ = VERIFYING_;
    // With keepValidated false and a DOM-supplied document (always marked validated), the
    // schema-validated copy does not replace the element.
    initialize(element, null, null, false);
  }
  /**
   * Creates a new instance on the base of the supplied DOM OM.
   * @param documentNode Document which contains exactly one Signature element to handle
   * @param uri Absolute URI which will be (optionally) used to retrieve the
   * referenced documents
   * @param signatureSelectorXPath Must be a XPath expression that selects exactly
   * one Signature element in the document
   * @param namespaceString Defines the namespaces that will appear in the XPath expression.
   * It is build from strings like "xmldsig http://www.w3.org/2000/09/xmldsig#".
   * @exception SignatureHandlerException thrown if the Signature element could not
   * be selected or handled
   */
  public Verifier
  (Document documentNode, URI uri, String signatureSelectorXPath, String namespaceString)
    throws SignatureHandlerException {
    super(documentNode, uri);
    useCase_ = VERIFYING_;
    // Checked before initialize, so a null expression is reported as a bad argument rather than
    // wrapped as "Verifier.02".
    Utils.checkArgForNull(signatureSelectorXPath, "signatureSelectorXPath");
    initialize(signatureSelectorXPath, namespaceString, null, null, false);
  }
  /**
   * Creates a new instance from the data supplied from the specified InputStream
   * and the XPath expression signatureSelectorXPath.
   * @param inputStream Stream containing one or more XML signatures to handle
   * @param uri Absolute URI which is used to retrieve the referenced documents.
   * This parameter can be null.
   * @param signatureSelectorXPath must be a XPath expression
   * that selects each signature in the document
   * @param namespaceString defines the namespaces that will appear in the XPath expression.
   * It is build from strings like "xmldsig http://www.w3.org/2000/09/xmldsig#".
   * @param schemaSourceKeyUri see {@link iaik.ixsil.util.DOMUtils#schemaValidateSignatureElement schemaValidateSignatureElement}
   * @param schemaSourceUri see {@link iaik.ixsil.util.DOMUtils#schemaValidateSignatureElement schemaValidateSignatureElement}
   * @exception SignatureHandlerException thrown
   */
  public Verifier
  (InputStream inputStream, URI uri, String signatureSelectorXPath, String namespaceString,
   String schemaSourceKeyUri, String schemaSourceUri)
    throws SignatureHandlerException {
    super(inputStream, uri, schemaSourceKeyUri, schemaSourceUri);
    useCase_ = VERIFYING_;
    Utils.checkArgForNull(signatureSelectorXPath, "signatureSelectorXPath");
    this.initialize
      (signatureSelectorXPath, namespaceString, schemaSourceKeyUri, schemaSourceUri, false);
  }
  /**
   * Creates a new instance from the data supplied from the specified InputStream
   * and the XPath expression signatureSelectorXPath.
   * @param inputStream Stream containing one or more XML signatures to handle
   * @param uri Absolute URI which is used to retrieve the referenced documents.
   * This parameter can be null.
   * @param signatureSelectorXPath must be a XPath expression that selects each signature in the document
   * @param namespaceString defines the namespaces that will appear in the XPath expression. It is build from strings like "xmldsig http://www.w3.org/2000/09/xmldsig#".
   * @exception SignatureHandlerException thrown
   */
  public Verifier
  (InputStream inputStream, URI uri, String signatureSelectorXPath, String namespaceString)
    throws SignatureHandlerException {
    // Without schema sources, the schema-validating parse is tried without them and, on failure,
    // the document is parsed again without validation.
    this(inputStream, uri, signatureSelectorXPath, namespaceString, null, null);
  }
  /**
   * Only to be used when signature element is validated.
   */
  public Verifier(Element element, URI uri, boolean keepValidated)
  throws SignatureHandlerException {
    super(element.getOwnerDocument(), uri);
    useCase_ = VERIFYING_;
    // keepValidated true forces the schema-validated copy to replace the given element in its
    // document.
    initialize(element, null, null, keepValidated);
  }

  /**
   * Only to be used when signature element is validated.
   */
  public Verifier
  (Document documentNode, URI uri, String signatureSelectorXPath, String namespaceString, boolean keepValidated)
  throws SignatureHandlerException {
    super(documentNode, uri);
    useCase_ = VERIFYING_;
    Utils.checkArgForNull(signatureSelectorXPath, "signatureSelectorXPath");
    initialize(signatureSelectorXPath, namespaceString, null, null, keepValidated);
  }

  /**
   * Returns the signature represented by this Verifier.
   */
  public VerifierSignature getSignature() {
    return signature_;
  }
  /**
   * Returns the Document that contains the signature represented by this Verifier.
   */
  public Document getDocument() {
    return signatureDocOM_;
  }
  /**
   * Sets this XMLEInitializer.
   * The initializer is passed to each XMLE decryption transform of the signature's references.
   * @param initializer
   */
  public void setXMLEinitializer(XMLEInit initializer) {
    int            i;
    int            j;
    VerifierReference  ref;
    Transform[]    trans;
    // Needs signature_ built by initialize. References without transforms are skipped, and only
    // XMLE decryption transforms receive the initializer.
    VerifierReference[] refs = signature_.getVerifierSignedInfo().getVerifierReferences();

    for(i=0; i<refs.length; i++) {
      ref   = refs[i];
      trans = ref.getTransforms();
      if(trans==null) continue; // no tranforms at all -> continue with next reference
      for(j=0; j<trans.length; j++) {
	if(trans[j] instanceof TransformImplDecryption) { // XMLE decryption
	  ((TransformImplDecryption)trans[j]).setInitializer(initializer);
	}
      }
    }
  }
  /**
   * Sets the user for XMLE decryption.
   * @param user
   */
  public void setUser(User user) {
    int            i;
    int            j;
    VerifierReference  ref;
    Transform[]    trans;
    // Same walk as setXMLEinitializer: only XMLE decryption transforms get the user.
    VerifierReference[] refs = signature_.getVerifierSignedInfo().getVerifierReferences();

    for(i=0; i<refs.length; i++) {
      ref   = refs[i];
      trans = ref.getTransforms();
      if(trans==null) continue; // no tranforms at all -> continue with next reference
      for(j=0; j<trans.length; j++) {
	if(trans[j] instanceof TransformImplDecryption) { // XMLE decryption
	  ((TransformImplDecryption)trans[j]).setUser(user);
	}
      }
    }
  }
  /**
   * Returns the users that are required for XMLEDecryption.
   * @return Vector of RecipientName!! (String)
   */
  public Vector getRequiredUsers() {
    // Returns the recipient names of all XMLE decryption transforms that match no known user,
    // without duplicates and in first-seen order. For example, names [A, B, A] with a user for B
    // give [A].
    int            i;
    int            j;
    int            k;
    boolean        found;
    String         name;
    VerifierReference  ref;
    Transform[]    trans;
    Vector         reqNames = new Vector();
    Vector         addNames;
    Vector         users    = new Vector();
    Vector         addUsers;
    VerifierReference[] refs = signature_.getVerifierSignedInfo().getVerifierReferences();

    for(i=0; i<refs.length; i++) {
      ref   = refs[i];
      trans = ref.getTransforms();
      if(trans==null) continue;
      for(j=0; j<trans.length; j++) {
	if(trans[j] instanceof TransformImplDecryption) { // XMLE decryption
	  addNames = ((TransformImplDecryption)trans[j]).getRecipients();
	  addUsers = ((TransformImplDecryption)trans[j]).getUsers();
	  reqNames.addAll(addNames);
	  users.addAll(addUsers);
	}
      }
    }
    // addNames is reused to collect the names that matched no user.
    addNames = new Vector(); // names not found in toolkit config
    // search for names not found in toolkit config
    for(i=0; i<reqNames.size(); i++) {
      found = false;
      name  = (String)reqNames.elementAt(i);
      for(k=0; k<users.size(); k++) {
	try {
	  // A match needs exact string equality of the subject DN. A user whose certificate cannot be
	  // read counts as no match.
	  if(((User)users.elementAt(k)).getEncryptionCertificate().getSubjectDN().toString().equals(name)) {
	    found = true;
	    break;
	  }
	} catch(Exception ex) {
	  // ignore
	}
      }
      if(!found) {
	addNames.addElement(name);
      }
    }
    reqNames = addNames;
    // delete multiple entries:
    for(i=0; i<reqNames.size(); i++) {
      // j only advances when nothing is removed, because removal shifts later elements down to j.
      j = i+1;
      while(j<reqNames.size()) {
	if(((String)reqNames.elementAt(i)).equals((String)reqNames.elementAt(j))) {
	  reqNames.removeElementAt(j);
	} else {
	  j++;
	}
      }
    }
    return reqNames;
  }

  /*
   *  "Private" Methods
   */

  /**
   * Initializes the verifier from the supplied XPath expression and the XML document supplied in the class constructor.
   */
  protected void initialize
  (String     signatureSelectorXPath,
   String     namespaceString,
   String     schemaSourceKeyUri,
   String     schemaSourceUri,
   boolean    keepSignatureValidated)
  throws SignatureHandlerException {
    try {
      // The document element is both the XPath context and the search root. Any failure except a
      // VerifierException is wrapped as "Verifier.02".
      XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
      xpathUtils.setupContext
	(signatureSelectorXPath, signatureDocOM_.getDocumentElement(),
	 namespaceString, null);
      this.initialize
	(xpathUtils.selectElement(signatureDocOM_.getDocumentElement()),
	 schemaSourceKeyUri, schemaSourceUri, keepSignatureValidated);
    } catch(Exception ex) {
      // A VerifierException is rethrown unchanged, so "Verifier.01" from the element check keeps
      // its own code.
      if(ex instanceof VerifierException) {
        throw ((VerifierException)ex);
      } else {
        throw (new VerifierException("Verifier.02", ex));
      }
    }
  }

  /**
   * Initializes this verifier object from the supplied element node.
   */
  protected void initialize
  (Element element, String schemaSourceKeyUri, String schemaSourceUri, boolean keepSigValidated)
  throws SignatureHandlerException {
    // The element must be xmldsig Signature by namespace and local name. Otherwise "Verifier.01"
    // is raised with its tag name.
    try {
      // check, if selected element is "Signature" element
      if (!DOMUtils.checkExpandedElementName
          (element, "http://www.w3.org/2000/09/xmldsig#", "Signature")) {
        java.lang.Object[] exArgs = { element.getTagName() };
        throw new VerifierException("Verifier.01", exArgs);
      }
      // Do an additional schema validation, i.e. to capture some errors
      // (especially in XMLE case):
      Element schemaValidatedElement =
        DOMUtils.schemaValidateSignatureElement
        (element, schemaSourceKeyUri, schemaSourceUri);
      // The schema-validated copy replaces the element only when forced, or when the document
      // could not be parsed with schema validation. The swap happens before Signature2 is built,
      // so it sees the element that is in the document.
      if (keepSigValidated || !validated_) { // replace sig element
        DOMUtils.replaceSignatureElement(element, schemaValidatedElement);
        element = schemaValidatedElement;
      }
      signature_ = new Signature2(element, this);
    } catch(Exception ex) {
      if(ex instanceof VerifierException) {
        throw ((VerifierException)ex);
      } else {
        throw (new VerifierException("Verifier.02", ex));
      }
    }
  }
}
