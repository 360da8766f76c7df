package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Signature specific implementation of the Enveloped Signature
 * transformation.
 */
public class TransformImplEnvelopedSignature extends Transform {
	/**
	 * Constant value of the recommended transformation.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

	/**
	 * Stores an internal instance of a XPath transform serving the Enveloped
	 * Signature algorithm functions.
	 */
	protected TransformImplXPath2 xPath2Transform_;

	/**
	 * Holds the transformElem in its document context.
	 */
	protected Element transformDOMElem_;

	/**
	 * Constructor for Enveloped Signature algorithm.
	 */
	public TransformImplEnvelopedSignature() {
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		} catch (URIException e) {
			throw new IXSILRuntimeException("IXSILRuntime.01", e);
		}
	}

	// OVERWRITTEN METHODS ////

	/**
	 * Set this transformation to the passed Transform element.
	 * 
	 * @param transformElem
	 *            The element to which the transformation is applied.
	 */
	public void setParameters(Element transformElem) {
		// argument check
		Utils.checkArgForNull(transformElem, "transformElement");
		//
		transformDOMElem_ = transformElem;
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
		// create a transform element if none set via setParameters()
		if (transformDOMElem_ == null) {
			transformDOMElem_ = signatureDOMDoc.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit
							.getInitProperty("namespacePrefix.XMLSignature")
							+ "Transform");
			//
			transformDOMElem_.setAttributeNS(
					IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
					"Algorithm", uri_.toString());
		}
		//
		return transformDOMElem_;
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
					new Object[] {"Enveloped Signature"});
		}
		// This transform works on node sets only; an octet stream alone is refused with
		// Algorithm.49.
		if (inputNodeSet_ == null) {
			throw new AlgorithmException("Algorithm.49");
		}
		// An empty input yields an empty node list without touching the tree.
		if (inputNodeSet_.getLength() == 0) {
			return DOMUtils.listToNodeList(new ArrayList());
		}
		//
		try {
			xPath2Transform_ = new TransformImplXPath2();
			// build XPath string
			//
			String xpathString = "here()/ancestor::dsig:Signature[1]";
			//
			String dsigPrefix = "dsig";
			Map namespaceDecls = new HashMap(1);
			namespaceDecls.put(dsigPrefix, new URI(
					"http://www.w3.org/2000/09/xmldsig#"));
			xPath2Transform_.addXPathFilter(xpathString,
					1, namespaceDecls);
			Element xPathTransformDomElem = xPath2Transform_
					.toElement(transformDOMElem_.getOwnerDocument());
			// replace the transformElem by the xpath2 elem and replace it back
			// after transformation
			transformDOMElem_.getParentNode().replaceChild(xPathTransformDomElem,
					transformDOMElem_);
			xPath2Transform_.setInput(inputNodeSet_, inputURI_);
			//
			Object result = xPath2Transform_.transform();
			// This puts the original Transform element back so the signature tree is left
			// unchanged.
			xPathTransformDomElem.getParentNode().replaceChild(transformDOMElem_,
					xPathTransformDomElem);
			return result;
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.50", e);
		}
	}
}
