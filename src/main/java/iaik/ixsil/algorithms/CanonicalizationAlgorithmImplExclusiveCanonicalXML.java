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

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <a href="http://www.w3.org/2000/09/xmldsig#">http://www.w3.org/2000/09/xmldsig#
 * </a> algorithm
 * <a href="http://www.w3.org/2001/10/xml-exc-c14n#">http://www.w3.org/2001/10/xml-exc-c14n#
 * </a>.<br>
 *
 */
public class CanonicalizationAlgorithmImplExclusiveCanonicalXML extends
    CanonicalizationAlgorithm {
  // the URI of the exclusive canonicalization algorithm.
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2001/10/xml-exc-c14n#";

  // tags and attributes.
  protected static final String INCLUSIVENAMESPACES_TAG_ = "InclusiveNamespaces";

  /**
   * PrefixList is read and written with no namespace.
   */
  protected static final String INCLUSIVENAMESPACES_ATTR_PREFIXLIST_ = "PrefixList";

  // the XML namespace prefix to use when serializing tags defines in the Exclusive
  // Canonical XML spec.
  protected static final String NAMESPACE_PREFIX_EC14N_ = "ec14n";

  // the exclusive canonical XML properties.
  // omit comments?
  protected boolean omitComments_ = true;

  // the list of namespaces to include in output even if they are not visibly
  // utilized
  // by nodes the namespace axis of Node.
  protected String inclusiveNamespacePrefixes_ = null;

  /**
   * Default constructor.
   */
  public CanonicalizationAlgorithmImplExclusiveCanonicalXML() {
    super();

    // set the default URI for the algorithm.
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException urie) {
      // should not come here.
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  /**
   * setInclusiveNamespacePrefixes.
   * 
   * @param prefixes
   *          The namespace prefixes.
   * 
   */
  public void setInclusiveNamespacePrefixes(String prefixes) {
    // A null or empty value means toElement writes no InclusiveNamespaces element.
    inclusiveNamespacePrefixes_ = prefixes;
  }

  /**
   * getInclusiveNamespacePrefixes
   * 
   * @return String
   */
  public String getInclusiveNamespacePrefixes() {
    return inclusiveNamespacePrefixes_;
  }

  /**
   * This method sets parameters of this algorithm.
   * 
   * @param algorithmElement
   *          The algorithm's parameters.
   * 
   */
  public void setParameters(Element algorithmElement) {
    // If no InclusiveNamespaces child is found, the previously set prefixes are kept, not cleared.
    Utils.checkArgForNull(algorithmElement, "algorithmElement");

    // look for an InclusiveNamespaces elements.
    Element inclNsElement = DOMUtils
        .getChildElementByTagNameNS(algorithmElement,
            DEFAULT_ALGORITHM_URI_,
            INCLUSIVENAMESPACES_TAG_, 1);

    try {
      // DOM getAttributeNS returns an empty string for an absent attribute. An element without
      // PrefixList therefore sets the prefixes to "", which toElement treats as none.
      if (inclNsElement != null) {
        // read the prefixes.
        inclusiveNamespacePrefixes_ = inclNsElement.getAttributeNS(null,
            INCLUSIVENAMESPACES_ATTR_PREFIXLIST_);
      }
    } catch (IXSILRuntimeException ixsilEx) {
      // Rethrown unchanged, so this catch does not alter what callers receive.
      throw ixsilEx;
    }
  }

  /**
   * Creates a {@link org.w3c.dom.Element Element}representing the algorithm.
   * <br>
   * 
   * @param signatureDOMDoc
   *          the document in which the {@link org.w3c.dom.Element Element}must
   *          be created.
   * @return the {@link org.w3c.dom.Element Element}representing this algorithm.
   * @exception AlgorithmException
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    // if the algorithm's URI is unknown, this algorithm can not be serialized
    // to XML.
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }

    // The configured prefix is prepended as-is and must carry its own colon if one is used.
    Element algorithmElement = signatureDOMDoc.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
            + "CanonicalizationMethod");

    // set the algorithm URI attribute.
    algorithmElement.setAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Algorithm", uri_.toString());

    // create an InclusiveNamespaces element, if any namespace prefixes
    // are set.
    if ((inclusiveNamespacePrefixes_ != null)
        && (inclusiveNamespacePrefixes_.length() > 0)) {
      // The child is qualified as "ec14n:InclusiveNamespaces" in the exclusive canonicalization
      // namespace.
      Element inclNsElement = signatureDOMDoc.createElementNS(
          DEFAULT_ALGORITHM_URI_, 
          NAMESPACE_PREFIX_EC14N_ + ":"
              + INCLUSIVENAMESPACES_TAG_);

      // createElementNS does not add a namespace declaration. The xmlns:ec14n attribute is set
      // explicitly so that the prefix is declared when the element is serialized.
      inclNsElement
          .setAttributeNS(
              "http://www.w3.org/2000/xmlns/", "xmlns"
                  + ":" + NAMESPACE_PREFIX_EC14N_,
                  DEFAULT_ALGORITHM_URI_);
      
      inclNsElement.setAttributeNS(null,
          INCLUSIVENAMESPACES_ATTR_PREFIXLIST_,
          inclusiveNamespacePrefixes_);

      algorithmElement.appendChild(inclNsElement);
    }

    return algorithmElement;
  }

  /**
   * Canonicalizes the node set given as input and returns an input stream
   * containing the canonicalized data.
   * 
   * @return the input stream containing the canonicalized data.
   * @exception AlgorithmException
   *              if there is an error during canonicalization.
   */
  public InputStream canonicalize() throws AlgorithmException {
    // The node set must be supplied before canonicalizing.
    if (inputNodeSet_ == null) {
      throw new AlgorithmException("Algorithm.22");
    }

    try {
      // get the serializer's class name.
      String serializerClassName = IXSILInit
          .getInitProperty("CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass");

      // A missing serializer setting becomes InitException Init.08, which the catch below rewraps
      // as Algorithm.21.
      if (serializerClassName == null) {
        Object[] exArgs = { "CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass" };

        throw new InitException("Init.08", exArgs);
      }

      // get the serializer and the serialize method.
      Class serializerClass = Class.forName(serializerClassName);

      // The serializer class is loaded with Class.forName. It must declare static
      // getExclusiveCanonicalXMLSerializer(NodeList, String, boolean) in that parameter order.
      Class[] paramsClasses = new Class[3];

      paramsClasses[0] = Class.forName("org.w3c.dom.NodeList");

      paramsClasses[1] = Class.forName("java.lang.String");

      paramsClasses[2] = boolean.class;

      java.lang.reflect.Method getSerializerMethod = serializerClass.getMethod(
          "getExclusiveCanonicalXMLSerializer", paramsClasses);

      // call the serialize method.
      Object[] params = new Object[3];

      params[0] = inputNodeSet_;

      // The prefixes may be null or empty and are passed on unchanged.
      params[1] = inclusiveNamespacePrefixes_;

      params[2] = new Boolean(omitComments_);

      ExclusiveCanonicalXMLSerializerInterface serializer = (ExclusiveCanonicalXMLSerializerInterface) getSerializerMethod
          .invoke(null, params);

      return serializer.serialize();
    } catch (Exception ex) {
      throw new AlgorithmException("Algorithm.21", ex);
    }
  }
}
