package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML Signature specific implementation of the Base64 Decoding transformation.
 */
public class TransformImplBase64Decode extends Transform {
	/**
	 * Constant value of the recommended transformation.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#base64";

	/**
	 * Constructor for Base64 Decode algorithm.
	 */
	public TransformImplBase64Decode() {
		// The URI is a fixed constant, so this catch is only reached if URI parsing rejects it.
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
					new Object[] {"Base 64 Decode"});
		}
		// if a nodeset is input, concatenate the values of its text nodes
		if (inputOctetStream_ == null) {
			try {
				//
				StringBuffer sb = new StringBuffer();
				// Text values are joined without separators, so whitespace between them stays as
				// it was in the nodes.
				for (int i = 0; i < inputNodeSet_.getLength(); i++) {
					// if Text node, append its value
					if (inputNodeSet_.item(i).getNodeType() == Node.TEXT_NODE) {
						sb.append(inputNodeSet_.item(i).getNodeValue());
					}
				}
				//
				inputOctetStream_ = new ByteArrayInputStream(sb.toString()
						.getBytes("UTF8"));
			} catch (Exception e) {
				throw new AlgorithmException("Algorithm.34", e);
			}
		}
		//
		try {
			// The output is always an octet stream, even when the input was a node set.
			return new ByteArrayInputStream(Utils.base64Decode(Utils
					.readFromInputStream(inputOctetStream_)));
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.30", e);
		}
	}
}
