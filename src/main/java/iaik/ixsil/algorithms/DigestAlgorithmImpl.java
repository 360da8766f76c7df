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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <a href="http://www.w3.org/2000/09/xmldsig#">http://www.w3.org/2000/09/xmldsig#
 * </a> algorithm
 * <a href="http://www.w3.org/2000/09/xmldsig#sha1">http://www.w3.org/2000/09/xmldsig#sha1
 * </a>.<br>
 *
 */
public class DigestAlgorithmImpl extends DigestAlgorithm {
  // the DEFAULT URI used to identify this algorithm.
  protected String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#sha1";

  // the JCA name of the algorithm.
  protected String JCA_ALGID_ = AlgorithmID.MessageDigestAlgs.id_sha1
      .getJCAAlgName();

  // the map of alg ids to uris.
  private static final Map<String, String> algIdToUriMap = buildAlgIdToUriMap();

  /**
   * Default constructor.
   */
  public DigestAlgorithmImpl() {
    // Defaults are the SHA-1 URI and the SHA-1 JCA name taken from the field initializers.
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
   * Constructor.
   */
  public DigestAlgorithmImpl(String uri, String jcaAlgId) {
    // This is the (URI, JCA name) form that the factory calls when an algid property is
    // configured.
    super();

    // set the default URI for the algorithm.
    try {
      setURI(new URI(uri));

      // The instance field is overwritten, so each instance carries its own URI.
      DEFAULT_ALGORITHM_URI_ = uri;

      // The result is discarded. The call only checks that the JCA name is available, and it does
      // so before JCA_ALGID_ changes.
      SecureUtils.getMessageDigest(jcaAlgId);

      JCA_ALGID_ = jcaAlgId;
    } catch (URIException urie) {
      // should not come here.
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    } catch (Exception ex) {
      // the corresponding digest algorithm is not supported by this
      // provider.
      Object[] exArgs = { JCA_ALGID_ };

      throw new IXSILRuntimeException("Algorithm.02", exArgs, ex);
    }
  }

  /**
   * Constructor.
   */
  public DigestAlgorithmImpl(String jcaAlgId) {
    super();

    try {
      // The availability check runs first. A name that the provider supports but the map lacks,
      // such as "MD5", still fails in the lookup below.
      SecureUtils.getMessageDigest(jcaAlgId).getAlgorithm();
      // A lookup failure (Algorithm.20) is caught by the generic catch and rethrown as
      // IXSILRuntimeException Algorithm.02.
      String uri = this.getUriByAlgID(jcaAlgId);
      setURI(new URI(uri));
      DEFAULT_ALGORITHM_URI_ = uri;
      JCA_ALGID_ = jcaAlgId;
    } catch (URIException urie) {
      // should not come here.
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    } catch (Exception ex) {
      // the corresponding digest algorithm is not supported by this
      // provider.
      Object[] exArgs = { JCA_ALGID_ };

      throw new IXSILRuntimeException("Algorithm.02", exArgs, ex);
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
      Object[] exArgs = { JCA_ALGID_ };

      throw new AlgorithmException("Algorithm.01", exArgs);
    }

    // digest.
    try {
      // digest the input data and get the digest value.
      byte[] digestValue = SecureUtils.getMessageDigest(JCA_ALGID_)
          .digest(Utils.readFromInputStream(input_));

      // create a input stream of the digest output stream.
      ByteArrayInputStream bais = new ByteArrayInputStream(digestValue);

      // The stream holds the raw digest bytes, for example 32 bytes for SHA-256.
      return bais;
    } catch (Exception ex) {
      Object[] exArgs = { JCA_ALGID_ };

      throw new AlgorithmException("Algorithm.02", exArgs, ex);
    }
  }

  /**
   * Matching is by exact key. "SHA-256" is found, but "SHA256" or "sha-256" throws Algorithm.20.
   */
  public String getUriByAlgID(String algId) throws AlgorithmException {
    String uri = algIdToUriMap.get(algId);
    if (uri == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    return uri;
  }

  /**
   * The map is fixed at class initialization and cannot be modified. Only these five JCA names can
   * be mapped to URIs.
   */
  private static Map<String, String> buildAlgIdToUriMap() {
    Map<String, String> methods = new HashMap<String, String>();

    methods.put("SHA-1", "http://www.w3.org/2000/09/xmldsig#sha1");
    methods.put("SHA-224", "http://www.w3.org/2001/04/xmldsig-more#sha224");
    methods.put("SHA-256", "http://www.w3.org/2001/04/xmlenc#sha256");
    methods.put("SHA-384", "http://www.w3.org/2001/04/xmldsig-more#sha384");
    methods.put("SHA-512", "http://www.w3.org/2001/04/xmlenc#sha512");

    return Collections.unmodifiableMap(methods);
  }
}
