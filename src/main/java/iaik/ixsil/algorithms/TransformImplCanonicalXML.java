package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Signature specific implementation of the Canonical XML transformation.
 */
public class TransformImplCanonicalXML extends Transform {
	/**
	 * Constant value of the recommended transformation. URI value representing
	 * this Algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	/**
	 * Defines, if comments are omitted (not applied to the output).
	 */
	protected boolean omitComments_ = true;

	/**
	 * Constructor for Canonical XML algorithm.
	 */
	public TransformImplCanonicalXML() {
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		} catch (URIException e) {
			throw new IXSILRuntimeException("IXSILRuntime.01", e);
		}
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
					new Object[] {"Canonical XML"});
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
				// The expression selects the context node and all its descendants, plus their
				// attributes and namespace nodes.
				xpathUtils
						.setupContext("(.//. | .//@* | .//namespace::*)", inputDoc, null, null);
				inputNodeSet_ = xpathUtils.selectNodeSet(inputDoc);
			} catch (Exception e) {
				throw new AlgorithmException("Algorithm.33", e);
			}
		}
		//
		try {
			// The serializer class is named in the init properties and loaded by reflection. Its
			// static getCanonicalXMLSerializer(NodeList, boolean) factory must exist.
			String canonicalSerializerClassName = IXSILInit
					.getInitProperty("CanonicalXMLSerializer.CanonicalXMLImplementingClass");
			// A missing property becomes Init.08, which is then wrapped as Algorithm.32 by the
			// catch below.
			if (canonicalSerializerClassName == null) {
				throw new InitException(
						"Init.08",
						new Object[] {"CanonicalXMLSerializer.CanonicalXMLImplementingClass"});
			}
			Method m = IXSILInit.forName(canonicalSerializerClassName)
					.getMethod(
							"getCanonicalXMLSerializer",
							new Class[] {
									Class
											.forName("org.w3c.dom.NodeList"),
									Boolean.TYPE});
			CanonicalXMLSerializerInterface canonicalizer = (CanonicalXMLSerializerInterface) m.invoke(null,
					new Object[] {inputNodeSet_, new Boolean(omitComments_)});
			return canonicalizer.serialize();
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.32", e);
		}
	}
}
