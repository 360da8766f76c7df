package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExclusiveCanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Signature specific implementation of the Exclusive Canonical XML
 * transformation.
 */
public class TransformImplExclusiveCanonicalXML extends Transform {
	
	/**
	 * Constant value of the recommended transformation.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2001/10/xml-exc-c14n#";
	
	/**
	 * Defines, if comments are omitted (not applied to the output).
	 */
	protected boolean omitComments_ = true;
	
	/**
	 * Contains the additional prefixes that will be rendered as xml namespace
	 * (example: prefixA prefixB).
	 */
	protected String inclusiveNamespacePrefixes_ = null;
	
	/**
	 * Element name of the InclusiveNamespaces element.
	 */
	protected final static String INCLUSIVENAMESPACES_TAG_ = "InclusiveNamespaces";
	
	/**
	 * XML Name of the PrefixList attribute within the InclusiveNamespaces
	 * element.
	 */
	protected final static String INCLUSIVENAMESPACES_ATTR_PREFIXLIST_ = "PrefixList";
	
	/**
	 * Prefix used during serialization of the InclusiveNamespaces element.
	 */
	protected final static String NAMESPACE_PREFIX_EC14N_ = "ec14n";
	
	/**
	 * Constructor for Exclusive Canonical XML algorithm.
	 */
	public TransformImplExclusiveCanonicalXML() {
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		} catch (URIException e) {
			throw new IXSILRuntimeException("IXSILRuntime.01", e);
		}
	}
	
	/**
	 * Set the list of namespace prefixes that will be rendered on the first
	 * element canonicalized thus circumventing exclusive canonicalization for
	 * them.
	 * 
	 * @param inclusiveNamespacePrefixes
	 *            A string containing a list of namespace prefixes (build like
	 *            following: "prefixA prefixB prefixC").
	 */
	public void setInclusiveNamespacePrefixes(String inclusiveNamespacePrefixes) {
		// null or an empty string means no InclusiveNamespaces element is written.
		inclusiveNamespacePrefixes_ = inclusiveNamespacePrefixes;
	}
	
	/**
	 * Returns the list of prefixes to be rendered as XML namespace declarations
	 * set by this transformation. See setInclusiveNamespacePrefixes( String )
	 * for the format of the returned String.
	 * 
	 * @return a String containing the inclusive prefixes or null if none are
	 *         set.
	 * @see #setInclusiveNamespacePrefixes
	 */
	public String getInclusiveNamespacePrefixes() {
		return inclusiveNamespacePrefixes_;
	}
	
	// OVERWRITTEN METHODS ////
	
	/**
	 * Set this transformation to the passed Transform element.
	 * 
	 * @param transformElement
	 *            The element to which the transformation is applied.
	 */
	public void setParameters(Element transformElement) {
		// argument check
		Utils.checkArgForNull(transformElement, "transformEl");
		//
		Element inclusiveNamespacesElem = DOMUtils.getChildElementByTagNameNS(
				transformElement, "http://www.w3.org/2001/10/xml-exc-c14n#", INCLUSIVENAMESPACES_TAG_, 1);
		if (inclusiveNamespacesElem != null) {
			inclusiveNamespacePrefixes_ = inclusiveNamespacesElem.getAttributeNS(null, INCLUSIVENAMESPACES_ATTR_PREFIXLIST_);
		}
		//
		return;
	}
	
	// ////// ALGORITHM specific methods /////////////////////////////////
	
	/**
	 * Returns the transformation as representation within a Transform element.
	 * 
	 * @param signatureDOMDoc
	 *            The document that will be used to create the Transform element
	 *            (by element namespace).
	 * @return The DOM element representation of this Transformation.
	 * @throws AlgorithmException
	 *             on error.
	 */
	public Element toElement(Document signatureDOMDoc)
			throws AlgorithmException {
		// argument checks
		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
		if (uri_ == null) {
			throw new AlgorithmException("Algorithm.20");
		}
		// create Transform element
		Element transformElem = signatureDOMDoc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				IXSILInit
						.getInitProperty("namespacePrefix.XMLSignature")
						+ "Transform");
		//
		transformElem.setAttributeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Algorithm", uri_.toString());
		// The child element is written only for a non-empty prefix list; otherwise the output is a
		// bare Transform element.
		if (inclusiveNamespacePrefixes_ != null
				&& inclusiveNamespacePrefixes_.length() > 0) {
			Element inclusiveNamespacesElem = signatureDOMDoc
					.createElementNS(
							"http://www.w3.org/2001/10/xml-exc-c14n#",
							NAMESPACE_PREFIX_EC14N_ + ":"
									+ INCLUSIVENAMESPACES_TAG_);
			// The prefix is declared on the element itself so the ec14n: name is bound wherever
			// the element ends up.
			inclusiveNamespacesElem.setAttributeNS(
					"http://www.w3.org/2000/xmlns/", "xmlns:"
							+ NAMESPACE_PREFIX_EC14N_,
					"http://www.w3.org/2001/10/xml-exc-c14n#");
			// PrefixList has no namespace, which matches the lookup with a null namespace in
			// setParameters.
			inclusiveNamespacesElem.setAttributeNS(null,
					INCLUSIVENAMESPACES_ATTR_PREFIXLIST_,
					inclusiveNamespacePrefixes_);
			transformElem.appendChild(inclusiveNamespacesElem);
		}
		//
		return transformElem;
	}
	
	/**
	 * Executes the transformation on the provided input and returns the
	 * transformed object as output. <strong>
	 * <br>
	 * It is necessary to call the setInput() method before calling this
	 * method.</strong>
	 * 
	 * @return The result of the transformation.
	 * @throws AlgorithmException
	 *             on error.
	 */
	public Object transform() throws AlgorithmException {
		// argument check
		if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) {
			throw new AlgorithmException("Algorithm.27",
					new Object[] {"Exclusive XML Canonicalization"});
		}
		// if an octet stream is input, build an internal DOM document
		if (inputNodeSet_ == null) {
			try {
				Document inputDoc = DOMUtils.createDocumentFromXMLInstance(
						inputOctetStream_, inputURI_,
						1, null, null);
				//
				// distribute all xmlns:(.*)="(.*)" declarations in subelements
				Transform.distributeNSDeclarations(inputDoc
						.getDocumentElement(), false);
				//
				XPathUtilsInterface xpathUtils = XPathUtilsInterface
						.getInstance();
				xpathUtils
						.setupContext("(.//. | .//@* | .//namespace::*)", inputDoc,
								null, null);
				inputNodeSet_ = xpathUtils.selectNodeSet(inputDoc);
			} catch (Exception e) {
				throw new AlgorithmException("Algorithm.33", e);
			}
		}
		//
		try {
			String canonicalSerializerClassName = IXSILInit
					.getInitProperty("CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass");
			if (canonicalSerializerClassName == null) {
				throw new InitException(
						"Init.08",
						new Object[] {"CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass"});
			}
			// The factory is getExclusiveCanonicalXMLSerializer(NodeList, String, boolean). The
			// prefix list is passed as is and may be null.
			Method m = IXSILInit.forName(canonicalSerializerClassName)
					.getMethod(
							"getExclusiveCanonicalXMLSerializer",
							new Class[] {
									Class
											.forName("org.w3c.dom.NodeList"),
									Class.forName("java.lang.String"),
									Boolean.TYPE});
			ExclusiveCanonicalXMLSerializerInterface canonicalizer = (ExclusiveCanonicalXMLSerializerInterface) m.invoke(
					null, new Object[] {inputNodeSet_, inclusiveNamespacePrefixes_,
							new Boolean(omitComments_)});
			return canonicalizer.serialize();
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.32", e);
		}
	}
}
