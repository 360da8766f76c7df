package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <a href="http://www.w3.org/2000/09/xmldsig#">http://www.w3.org/2000/09/xmldsig#
 * </a> canonicalization algorithm
 * <a href="http://www.w3.org/TR/2001/REC-xml-c14n-20010315">http://www.w3.org/TR/2001/REC-xml-c14n-20010315
 * </a>.<br>
 *
 */
public class CanonicalizationAlgorithmImplCanonicalXML extends
    CanonicalizationAlgorithm {
  // the URI of the algorithm.
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  // the canonical XML properties.
  // omit comments?
  protected boolean omitComments_ = true;

  /**
   * Default constructor.
   */
  public CanonicalizationAlgorithmImplCanonicalXML() {
    super();

    // set the default URI for the algorithm.
    try {
      // The URI is a fixed constant, so a URIException is not expected here.
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException urie) {
      // should not come here.
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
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

    // The configured prefix is prepended as-is, so it must include its own colon, or be empty for
    // an unprefixed name.
    Element algorithmElement = signatureDOMDoc.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
            + "CanonicalizationMethod");
    algorithmElement.setAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Algorithm", uri_.toString());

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
    // The node set must be supplied before canonicalizing; there is no default input.
    if (inputNodeSet_ == null) {
      throw new AlgorithmException("Algorithm.22");
    }

    try {
      // get the serializer's class name.
      String serializerClassName = IXSILInit
          .getInitProperty("CanonicalXMLSerializer.CanonicalXMLImplementingClass");

      // A missing serializer setting becomes InitException Init.08, which the catch below rewraps
      // as Algorithm.21.
      if (serializerClassName == null) {
        Object[] exArgs = { "CanonicalXMLSerializer.CanonicalXMLImplementingClass" };

        throw new InitException("Init.08", exArgs);
      }

      // get the serializer and the serialize method.
      Class serializerClass = IXSILInit.forName(serializerClassName);

      // The serializer class must declare getCanonicalXMLSerializer(NodeList, boolean). It is
      // invoked with a null target, so it must be static.
      Class[] paramsClasses = new Class[2];

      paramsClasses[0] = Class.forName("org.w3c.dom.NodeList");

      paramsClasses[1] = boolean.class;

      java.lang.reflect.Method getSerializerMethod = serializerClass.getMethod(
          "getCanonicalXMLSerializer", paramsClasses);

      // call the serialize method.
      Object[] params = new Object[2];

      params[0] = inputNodeSet_;

      // The flag is boxed here and unboxed by reflection to match the boolean parameter.
      params[1] = new Boolean(omitComments_);

      // A result that does not implement CanonicalXMLSerializerInterface fails the cast and ends
      // up as Algorithm.21.
      CanonicalXMLSerializerInterface serializer = (CanonicalXMLSerializerInterface) getSerializerMethod
          .invoke(null, params);

      return serializer.serialize();
    } catch (Exception ex) {
      throw new AlgorithmException("Algorithm.21", ex);
    }
  }
}
