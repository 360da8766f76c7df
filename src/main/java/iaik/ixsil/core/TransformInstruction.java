package iaik.ixsil.core;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <code>TransformInstruction</code> holds an instance of a
 * <code>ds:Transform</code>-element. It provides all neccessary operations for
 * hashing and signing and verifications.
 */
public abstract class TransformInstruction {

	/** Indicates raw data as explicit conditioned input. */
	public static final boolean EXPLICITDATATYPE_RAW_ = false;

	/** Indicates result data as explicit conditioned input. */
	public static final boolean EXPLICITDATATYPE_RESULT_ = true;

	/** DOM-element of this instance. */
	protected Element transInstrDOMElem_;

	/** attribute node of <code>URI</code> attribute. */
	protected Attr uriAttr_;

	/** attribute node of <code>Type</code> attribute. */
	protected Attr typeAttr_;

	/** bundled proerties for resolving of URIs. */
	protected URIResolverParameters uriResolverParameters_;

	/** factory for signature relevant algorithms. */
	protected AlgorithmFactory algorithmFactory_;

	/** list of transforms embedded in this transform-instruction. */
	protected List transforms_;

	/** cached input data for next transform-operation. */
	protected java.lang.Object cachedTransformInput_;

	/** number of last invoked transform-algorithm at <code>transforms_</code> . */
	protected int posOfLastInvokedTransform_;

	/**
	 * indicates if a canonicalization with C14N 1.0 has been performed as
	 * last transformation step.
	 */
	protected boolean finalC14NApplied_;

	/* support of sign-use-case --------------------------------------------- */

	/**
	 * Creates instance of <code>TransformInstruction</code> to support
	 * signing or verifying.
	 * 
	 * @param transInstrDOMElem
	 *            the DOM-element (<code>Transform</code>) representing this
	 *            transform-instruction
	 * 
	 * @param uriResolverParameters
	 *            bundled proerties for resolving of URIs
	 * 
	 * @param signing
	 *            defines use case. If it is <code>true</code> initialization
	 *            is performed in signing-mode
	 */
	protected TransformInstruction(Element transInstrDOMElem,
			URIResolverParameters uriResolverParameters, boolean signing)
			throws TransformInstructionException {

		uriResolverParameters_ = uriResolverParameters;
		if (signing)
			signingInit(transInstrDOMElem);
		else
			verifyingInit(transInstrDOMElem);
	}

	/**
	 * Creates instance of <code>TransformInstruction</code> either to support
	 * signing or verification depending on the use case of the associated
	 * <code>SignatureHandlerBase</code>.
	 * 
	 * @param transInstrDOMElem
	 *            the DOM-element (<code>Transform</code>) representing this
	 *            transform-instruction
	 * @param signHandler
	 *            the object associated to this instance
	 */
	protected TransformInstruction(Element transInstrDOMElem,
			SignatureHandlerBase signHandler)
			throws TransformInstructionException {

		uriResolverParameters_ = signHandler.uriResolverParameters_;
		// The handler's use case selects the mode: true means signing, false means verifying.
		if (signHandler.useCase_)
			signingInit(transInstrDOMElem);
		else
			verifyingInit(transInstrDOMElem);
	}

	/**
	 * Initializes this instance to support signing mode.
	 * 
	 * @param transInstrDOMElem
	 *            the DOM-element (<code>Transform</code>) representing this
	 *            transform-instruction
	 */
	protected void signingInit(Element transInstrDOMElem) {

		/* set attributes to null (no access) */
		transInstrDOMElem_ = transInstrDOMElem;
		// In signing mode no attributes are read from the element, and no factory is created; the
		// URI and Type attributes exist only once setURI or setType is called.
		uriAttr_ = null;
		typeAttr_ = null;

		algorithmFactory_ = null;
		transforms_ = new ArrayList();
		cachedTransformInput_ = null;
		// -1 means no data is cached and the URI still has to be resolved.
		posOfLastInvokedTransform_ = -1;
		finalC14NApplied_ = false;
	}

	/**
	 * Initializes this instance to support verifying mode.
	 * 
	 * @param transInstrDOMElem
	 *            the DOM-element (<code>Transform</code>) representing this
	 *            transform-instruction
	 */
	protected void verifyingInit(Element transInstrDOMElem)
			throws TransformInstructionException {

		try {
			transInstrDOMElem_ = transInstrDOMElem;
			uriAttr_ = transInstrDOMElem_.getAttributeNodeNS(
					IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
					"URI");
			typeAttr_ = transInstrDOMElem_.getAttributeNodeNS(
					IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
					"Type");
			algorithmFactory_ = AlgorithmFactory.createFactory();

			/* -- make transform elements accessible */
			transforms_ = new ArrayList();
			Element transformElem = DOMUtils.getChildElementByTagNameNS(
					transInstrDOMElem_,
					"http://www.w3.org/2000/09/xmldsig#",
					"Transforms", 1);

			if (transformElem != null) {
				// Transform children are fetched by 1-based index until none is left, so list
				// order matches document order.
				int i = 1;
				while (true) {
					Element transElem = DOMUtils.getChildElementByTagNameNS(
							transformElem,
							"http://www.w3.org/2000/09/xmldsig#",
							"Transform", i);
					if (transElem == null)
						break;
					String algURN = transElem.getAttributeNS(
							IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
							"Algorithm");
					Transform transform = algorithmFactory_
							.createTransform(new URI(algURN));
					// Each transform reads its own parameters from its element before it is
					// stored.
					transform.setParameters(transElem);
					transforms_.add(transform);
					i++;
				}
			}

			cachedTransformInput_ = null;
			posOfLastInvokedTransform_ = -1;
			finalC14NApplied_ = false;
		} catch (Exception e) {
			throw new TransformInstructionException("TransformInstruction.01",
					e);
		}
	}

	/**
	 * Sets the <code>URI</code>-attribute of this transform-instruction. If
	 * <code>value</code> is <code>null</code> the attribute is removed.
	 * 
	 * @param value
	 *            value of attribute to be set.
	 */
	public void setURI(URI value) {

		String uri = value == null ? null : value.toString();
		DOMUtils.setAttribute(transInstrDOMElem_,
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
				"URI", uri);
		// The attribute node is fetched again after setting it, so getURI reflects the current
		// element, or null once the attribute is removed.
		uriAttr_ = transInstrDOMElem_.getAttributeNodeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"URI");
	}

	/**
	 * Returns the <code>URI</code>-attribute of this transform-instruction.
	 * 
	 * @return value of attribute or <code>null</code> if attribute doesn't
	 *         exist. The URI is returnes in unchaged (string) form.
	 */
	public String getURI() {

		return uriAttr_ == null ? null : uriAttr_.getValue();
	}

	/**
	 * Sets the <code>Type</code>-attribute of this transform-instruction. If
	 * <code>value</code> is <code>null</code> the attribute is removed.
	 * 
	 * @param value
	 *            value of attribute to be set.
	 */
	public void setType(URI value) {

		String uri = value == null ? null : value.toString();
		DOMUtils.setAttribute(transInstrDOMElem_,
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
				"Type", uri);
		// Fetched again for the same reason as in setURI, so getType stays in line with the
		// element.
		typeAttr_ = transInstrDOMElem_.getAttributeNodeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Type");
	}

	/**
	 * Returns the <code>Type</code>-attribute of this transform-instruction.
	 * 
	 * @return value of attribute or <code>null</code> if attribute doesn't
	 *         exist. The URI is returnes in unchaged (string) form.
	 */
	public String getType() {

		return typeAttr_ == null ? null : typeAttr_.getValue();
	}

	/**
	 * Returns the DOM-Element which represents this transform-instruction.
	 * 
	 * @return DOM-element associated to this instance.
	 */
	public Element getDOMElement() {

		return transInstrDOMElem_;
	}

	/**
	 * Inserts at the specified position a transform into the list of this
	 * transform-instruction. Note that if the <code>Transforms</code> element
	 * doesn't exist it is created and inserted immediately in front of the
	 * <code>DigestMethod</code> element.
	 * 
	 * @param transform
	 *            an instance of transform
	 * 
	 * @param position
	 *            defines the position of the transform to be inserted; the
	 *            first position is <code>0</code>
	 * 
	 * @pre position >= 0
	 * @pre position <= getTransformsNumber()
	 */
	public void insertTransformAt(Transform transform, int position)
			throws ReferenceException {
		/* verify arguments */
		Utils.checkArgForNull(transform, "transform");
		Utils.checkArgForCondition("position",
				position < 0 || position > transforms_.size());

		int oldTransformsNumber = transforms_.size();

		try {
			transforms_.add(position, transform);
			Element transformsElem = DOMUtils.getChildElementByTagNameNS(
					transInstrDOMElem_,
					"http://www.w3.org/2000/09/xmldsig#",
					"Transforms", 1);

			if (transformsElem == null) {
				// A missing Transforms element is created on first insertion, placed in front of
				// DigestMethod or DigestValue.
				transformsElem = createAndInsertTransforms();
			}

			// The new transform's DOM element goes before the element that currently holds this
			// slot; DOM positions count from 1, so list position p maps to child p + 1. Appending
			// at the end needs no reference element.
			if (position < oldTransformsNumber) {
				Element referenceElem = DOMUtils.getChildElementByTagNameNS(
						transformsElem,
						"http://www.w3.org/2000/09/xmldsig#",
						"Transform", position + 1);
				transformsElem.insertBefore(transform
						.toElement(transInstrDOMElem_.getOwnerDocument()),
						referenceElem);
			} else {
				transformsElem.appendChild(transform
						.toElement(transInstrDOMElem_.getOwnerDocument()));
			}
		} catch (Exception e) {
			throw new ReferenceException("TransformInstruction.02", e);
		}
	}

	/**
	 * Creates an element <code>Transforms</code> and inserts it immediately
	 * in front of <code>DigestMethod</code> or, if that is missing, in front
	 * of the <code>DigestValue</code> element; otherwise it is appended.
	 * 
	 * @return created <code>Transforms</code> element
	 */
	protected Element createAndInsertTransforms() {

		Element createdElem = transInstrDOMElem_.getOwnerDocument()
				.createElementNS(
						"http://www.w3.org/2000/09/xmldsig#",
						IXSILInit
								.getInitProperty("namespacePrefix.XMLSignature")
								+ "Transforms");
		Element referenceElem = DOMUtils.getChildElementByTagNameNS(
				transInstrDOMElem_,
				"http://www.w3.org/2000/09/xmldsig#",
				"DigestMethod", 1);
		if (referenceElem == null)
			referenceElem = DOMUtils.getChildElementByTagNameNS(
					transInstrDOMElem_,
					"http://www.w3.org/2000/09/xmldsig#",
					"DigestValue", 1);

		// If neither DigestMethod nor DigestValue exists, Transforms becomes the last child.
		if (referenceElem == null)
			transInstrDOMElem_.appendChild(createdElem);
		else
			transInstrDOMElem_.insertBefore(createdElem, referenceElem);

		return createdElem;
	}

	/**
	 * Returns the number of transforms out of the transform-instructions list.
	 * Returns zero if no transform is defined.
	 * 
	 * @return number of transforms defined at this transform-instruction
	 * 
	 * @post return >= 0
	 */
	public int getTransformsNumber() {

		return transforms_.size();
	}

	/**
	 * Removes the transform at the position defined by <code>position</code>.
	 * The <code>Transforms</code>-element is removed if it contains no
	 * transform-element.
	 * 
	 * @param position
	 *            defines the position of the transform to be removed; the first
	 *            position is <code>0</code>
	 * 
	 * @pre position >= 0
	 * @pre position <= getTransformsNumber() - 1
	 */
	public void removeTransformAt(int position) {

		Utils.checkArgForCondition("position", (position < 0)
				|| (position >= transforms_.size()));

		int remainingTransformsNumber = transforms_.size() - 1;
		transforms_.remove(position);
		Element transformsElem = DOMUtils.getChildElementByTagNameNS(
				transInstrDOMElem_,
				"http://www.w3.org/2000/09/xmldsig#",
				"Transforms", 1);
		// When the last transform goes, the whole Transforms element is removed along with it.
		if (remainingTransformsNumber == 0) {
			transInstrDOMElem_.removeChild(transformsElem);
		} else {
			// DOM children count from 1, so list position p maps to child p + 1.
			Element oldTransformElem = DOMUtils
					.getChildElementByTagNameNS(transformsElem,
							"http://www.w3.org/2000/09/xmldsig#",
							"Transform", position + 1);
			transformsElem.removeChild(oldTransformElem);
		}
	}

	/**
	 * Returns the list of transforms and their contained parameter definitions.
	 * 
	 * @return returns the list of transforms and their contained parameter
	 *         definitions. If the list of transforms is undefined the method
	 *         returns <code>null</code>.
	 */
	public Transform[] getTransforms() {

		// An empty list yields null rather than an empty array.
		if (transforms_.size() == 0)
			return null;

		Transform[] transforms = new Transform[transforms_.size()];
		for (int i = 0; i < transforms_.size(); i++) {
			transforms[i] = (Transform) transforms_.get(i);
		}
		return transforms;
	}

	/**
	 * Sets input data either for processing with embedded transforms or to be
	 * returned unchanged as result of transform processing.
	 * 
	 * @param explicitData
	 *            an <code>InputStream</code> or <code>NodeList</code> to be
	 *            used for further transform processing or itself used as result
	 *            of transform processing
	 * 
	 * @param resultData
	 *            indicates how to use the given data. If it is <code>true</code>
	 *            referenced data is ignored and <code>explicitData</code> is
	 *            used as result of transform processing. Otherwise the data is
	 *            processed with the internal defined transforms
	 */
	public void setExplicitData(java.lang.Object explicitData, boolean resultData) {

		Utils.checkArgForNull(explicitData, "explicitData");
		Utils
				.checkArgForCondition("explicitData",
						!(explicitData instanceof InputStream
								|| explicitData instanceof NodeList));
		cachedTransformInput_ = explicitData;
		// With result data the position is set to the list size, so processing treats all
		// transforms as already applied. Otherwise it is set to 0, so every transform runs on the
		// data. Either way, resolving of the URI is skipped.
		posOfLastInvokedTransform_ = resultData ? transforms_.size() : 0;
	}

	/**
	 * Returns the cached data as <code>InputStream</code> if it is still valid.
	 * Note that the explicit data is valid until additional transforms are
	 * applied. It becomes invalid also by adding, removing or modifying
	 * transform-elements or by changing the transforms parameters.
	 * 
	 * @param ignoreReference
	 *            if it is <code>true</code> referenced data is ignored and
	 *            returned data is valid if it has the required position
	 * 
	 * @return the cached transform-data as <code>InputStream</code> if it is
	 *         still valid. The method returns <code>null</code> if no data is
	 *         available, it is invalid or it denotes referenced data.
	 */
	public InputStream getExplicitData(boolean ignoreReference) {

		/* return null if explicit data isn't availble or it is invalid */
		if ((!ignoreReference && posOfLastInvokedTransform_ != 0)
				|| (ignoreReference && posOfLastInvokedTransform_ != transforms_
						.size()))
			return null;

		// A node list, or any other cached object, yields null here.
		return cachedTransformInput_ instanceof InputStream ? (InputStream) cachedTransformInput_
				: null;
	}

	/**
	 * Processes all transforms to compute the digest or, respectively, to
	 * verify the digest. The final transform input is indicated by
	 * <code>positionOfLastIncludedTransform</code>. If it is zero the returned
	 * input is the result of retrieval operation. Between two consecutive calls
	 * with <code>positionOfLastIncludedTransform</code> increased by one
	 * always a transform-step is performed and not only prefetched data is
	 * returned.
	 * 
	 * @param positionOfLastIncludedTransform
	 *            defines the position of the last included transform (i.e. the
	 *            transform-operation is performed including the last transform
	 *            with <code>positionOfLastIncludedTransform</code>. The
	 *            current position should be less or equal to
	 *            <code>getTransformsNumber()</code>.
	 * 
	 * @param DTD_or_schema_availabe
	 *            indicates the existence of a DTD or schema file at the final
	 *            processing step with <code>positionOfLastIncludedTransform</code>
	 *            is reached
	 * 
	 * @param asStream
	 *            indicates if the returned data is preferable either a
	 *            <code>NodeList</code> or <code>InputStream</code>
	 * 
	 * @return returns the processed data as <code>InputStream</code> or as
	 *         <code>NodeList</code> at <code>positionOfLastIncludedTransform</code>.
	 *         Prefetched data with an implicit
	 *         <code>positionOfLastIncludedTransform</code> zero is returned
	 *         also if the <code>setExplicitData</code>-method was invoked.
	 * 
	 * @throws TransformInstructionException
	 *             if there was anything wrong while processing data or if
	 *             neither a URI nor explicit data is available
	 * 
	 * @pre positionOfLastIncludedTransform <= getTransformsNumber()
	 * @post last transform isn't new invoked if
	 *       positionOfLastIncludedTransform == posOfLastInvokedTransform_
	 */
	protected java.lang.Object internalProcessTransforms(
			int positionOfLastIncludedTransform,
			boolean DTD_or_schema_availabe, boolean asStream)
			throws TransformInstructionException {

		Utils.checkArgForCondition("positionOfLastIncludedTransform",
				(positionOfLastIncludedTransform > transforms_.size()));

		// A negative position means nothing is cached and no explicit data was set, so the URI
		// attribute is the only source left; without it there is no input to transform.
		if (uriAttr_ == null && posOfLastInvokedTransform_ < 0)
			throw new TransformInstructionException("TransformInstruction.03");

		/* 
		 * reset internal state if an earlier position is requested or the
		 * final canonicalization was applied but is no longer required
		 */
		if ((positionOfLastIncludedTransform < posOfLastInvokedTransform_)
				|| ((positionOfLastIncludedTransform == posOfLastInvokedTransform_) 
						&& (finalC14NApplied_ && !DTD_or_schema_availabe))) {
			cachedTransformInput_ = null;
			posOfLastInvokedTransform_ = -1;
			finalC14NApplied_ = false;
		}

		try {
			/* -- determine URI-attribute as (absolut) URI */
			URI base_URI = null;
			URI reference = uriAttr_ != null ? new URI(uriAttr_.getValue())
					: null;

			/* 
			 * prepare BaseURI-Parameter if the URI is neither empty nor a
			 * reference
			 */
			if (reference != null && !reference.isEmpty()
					&& !reference.isReference()) {
				base_URI = URI.absolutizeURI(uriResolverParameters_.baseURI_,
						reference);
			}

			/* -- perform resolving if no explicit data is availabe */
			if (posOfLastInvokedTransform_ < 0) {
				URI uri = new URI(uriAttr_.getValue());
				List uriAttrLst = new ArrayList();
				uriAttrLst.add(uriAttr_);
				Date start = new Date();
				// An empty URI or a same-document reference goes to the internal resolver with the
				// owning document and the URI attribute node; any other URI goes to the external
				// resolver.
				cachedTransformInput_ = uri.isEmpty() || uri.isReference() ? uriResolverParameters_.internalRefResolver_
						.resolve(uri, transInstrDOMElem_.getOwnerDocument(),
								DOMUtils.listToNodeList(uriAttrLst))
						: uriResolverParameters_.externalRefResolver_
								.resolve(uri);
				Date stop = new Date();
				// Position 0 marks the cache as the raw retrieval result, before any transform has
				// run.
				posOfLastInvokedTransform_ = 0;

				/* -- format retrieval time */
				DecimalFormat df = new DecimalFormat("00000");
				long measuredTime = stop.getTime() - start.getTime();
				String measuredTimeStr = df.format(measuredTime);
				
				/* buffer stream data in memory */
				if (cachedTransformInput_ instanceof InputStream) {
					byte[] formattedOutputStream = Utils
							.readFromInputStream((InputStream) cachedTransformInput_);
					
					cachedTransformInput_ = new ByteArrayInputStream(
							formattedOutputStream);
				}
			}

			/* -- perform transform operations */
			for (int i = posOfLastInvokedTransform_;
					i < positionOfLastIncludedTransform; i++) {

				/* -- set input data and invoke transform */
				if (cachedTransformInput_ instanceof InputStream) {
					((Transform) transforms_.get(i)).setInput(
							(InputStream) cachedTransformInput_, base_URI);
				} else {
					((Transform) transforms_.get(i)).setInput(
							(NodeList) cachedTransformInput_, base_URI);
				}

				Date start = new Date();
				cachedTransformInput_ = ((Transform) transforms_.get(i))
						.transform();
				Date stop = new Date();

				/* -- format transform-time */
				DecimalFormat df = new DecimalFormat("00000");
				long measuredTime = stop.getTime() - start.getTime();
				String measuredTimeStr = df.format(measuredTime);

				/* -- format transform-operation identifier */
				df = new DecimalFormat("000");
				String operationID = df.format(i + 1);

				/* buffer stream data in memory */
				if (cachedTransformInput_ instanceof InputStream) {
					byte[] formattedOutputStream = Utils
							.readFromInputStream((InputStream) cachedTransformInput_);
					cachedTransformInput_ = new ByteArrayInputStream(
							formattedOutputStream);
				}

			}

			/* -- adjust new invoked transform position */
			posOfLastInvokedTransform_ = positionOfLastIncludedTransform;

			/*
			 * perform additional final node-set canonicalization if required
			 * and it isn't already performed
			 */
			if (posOfLastInvokedTransform_ == transforms_.size()
					&& !finalC14NApplied_
					&& DTD_or_schema_availabe
					&& (cachedTransformInput_ instanceof NodeList)) {
				Transform c14n = new TransformImplCanonicalXML();
				c14n.setInput(((NodeList) cachedTransformInput_), base_URI);

				Date start = new Date();
				cachedTransformInput_ = c14n.transform();
				Date stop = new Date();
				// Set before buffering so that a later call without a DTD or schema sees the
				// canonicalized cache and resets it.
				finalC14NApplied_ = true;

				/* -- format transform-time */
				DecimalFormat df = new DecimalFormat("00000");
				long measuredTime = stop.getTime() - start.getTime();
				String measuredTimeStr = df.format(measuredTime);

				/* buffer stream data in memory */
				byte[] formattedOutputStream = Utils
						.readFromInputStream((InputStream) cachedTransformInput_);
				cachedTransformInput_ = new ByteArrayInputStream(
						formattedOutputStream);
			}
			
			/* return a fresh stream and keep a readable copy cached */
			if (asStream && (cachedTransformInput_ instanceof InputStream)) {
				byte[] data = Utils
						.readFromInputStream((InputStream) cachedTransformInput_);
				cachedTransformInput_ = new ByteArrayInputStream(data);
				return new ByteArrayInputStream(data);
			}
			// If a stream was not requested or the result is a node list, the cached object itself
			// is returned.
			return cachedTransformInput_;

		} catch (Exception e) {
			throw new TransformInstructionException("TransformInstruction.04",
					e);
		}
	}
}
