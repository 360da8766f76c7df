package iaik.ixsil.algorithms;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.SecureUtils;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <a href="http://www.w3.org/2000/09/xmldsig#">http://www.w3.org/2000/09/xmldsig#
 * </a> algorithm
 * <a href="http://www.w3.org/2000/09/xmldsig#sha1">http://www.w3.org/2000/09/xmldsig#sha1
 * </a>.<br>
 *
 */
public class DigestAlgorithmImplSHA1 extends DigestAlgorithm {
  // the URI used to identify this algorithm.
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#sha1";

  // the JCA name of the algorithm.
  protected static final String SHA1_JCA_ALGID_ = AlgorithmID.MessageDigestAlgs.id_sha1
      .getJCAAlgName();

  /**
   * Default constructor.
   */
  public DigestAlgorithmImplSHA1() {
    // The URI is a fixed constant, so a URIException is not expected here.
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

    // The configured prefix is prepended as-is and must include its own colon if one is used.
    Element algorithmElement = signatureDOMDoc.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
            + "DigestMethod");
    algorithmElement.setAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Algorithm", uri_.toString());

    return algorithmElement;
  }

  /**
   * Digests the input given _until this method is called and returns an input
   * stream containing the digest value.
   * 
   * @return the input stream containing the digest value.
   * @exception AlgorithmException
   *              if there is an error during digest.
   */
  public InputStream digest() throws AlgorithmException {
    // digest method must be called before digesting to set the input stream.
    // and the algorithm must be properly initialized.
    if (input_ == null) {
      // setInput must be called before digest.
      Object[] exArgs = { SHA1_JCA_ALGID_ };

      throw new AlgorithmException("Algorithm.01", exArgs);
    }

    // digest.
    try {
      // digest the input data and get the digest value.
      byte[] digestValue = SecureUtils.getMessageDigest(SHA1_JCA_ALGID_)
          .digest(Utils.readFromInputStream(input_));

      // create a input stream of the digest output stream.
      ByteArrayInputStream bais = new ByteArrayInputStream(digestValue);

      // The stream holds the raw 20-byte SHA-1 value.
      return bais;
    } catch (Exception ex) {
      Object[] exArgs = { SHA1_JCA_ALGID_ };

      // The whole input is read into memory before digesting. Any read or provider failure is
      // reported as Algorithm.02.
      throw new AlgorithmException("Algorithm.02", exArgs, ex);
    }
  }
}
