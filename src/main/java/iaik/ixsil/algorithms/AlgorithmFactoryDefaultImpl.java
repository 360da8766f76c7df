package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

/**
 * <a href="http://www.w3.org/2000/09/xmldsig#">http://www.w3.org/2000/09/xmldsig#
 * </a> algorithms factory implementation. <br>
 *
 */
public class AlgorithmFactoryDefaultImpl extends AlgorithmFactory {
  // prefix used in properties files for digests.
  protected static final String DIGEST_PREFIX_ = "Digest.";

  // prefix used in properties files for algids.
  protected static final String ALGID_PREFIX_ = "algid.";

  // prefix used in properties files for signatures.
  protected static final String SIGNATURE_PREFIX_ = "Signature.";

  // prefix used in properties files for canonicalization algoritms.
  protected static final String C14N_PREFIX_ = "Canonicalization.";

  // prefix used in properties files for transforms.
  protected static final String TRANSFORM_PREFIX_ = "Transform.";

  /**
   * Creates a Digest algorithm.
   * 
   * @param algorithmURI
   *          the URI of the DigestAlgorithmImpl.
   * @return the DigestAlgorithmImpl instance.
   * @exception AlgorithmFactoryException
   *              if the IXSIL implementation can not create the
   *              DigestAlgorithmImpl instance.
   */
  public DigestAlgorithm createDigestAlgorithm(URI algorithmURI)
      throws AlgorithmFactoryException {
    // algorithmURI must not be null.
    Utils.checkArgForNull(algorithmURI, "algorithmURI");

    // Any failure in lookup, loading, casting or construction is caught below and reported as
    // AlgorithmFactory.02 with the URI. This includes a missing class-name property.
    try {
      // get the digest algorithm implementing class name from the library
      // properties.
      String digestClassName = IXSILInit
          .getAlgorithmProperty(DIGEST_PREFIX_ + algorithmURI.toString());

      // get the algid from the properties file.
      String jcaAlgId = IXSILInit.getAlgorithmProperty(DIGEST_PREFIX_
          + ALGID_PREFIX_ + algorithmURI.toString());

      // the DigestAlgorithmImpl created instance.
      DigestAlgorithm newDigest = null;

      if (jcaAlgId == null) {
        // load the digest class given the class name read from the properties
        // file.
        Class digestClass = IXSILInit.forName(digestClassName);

        // instantiate the digest class.
        newDigest = (DigestAlgorithm) digestClass.newInstance();
      } else {
        // load the digest class given the class name read from the properties
        // file.
        Class digestClass = Class.forName(digestClassName);

        // With an algid entry, the class must have a public (String, String) constructor taking
        // the URI string first and the JCA name second, in that order.
        Class[] paramsClasses = new Class[2];

        paramsClasses[0] = String.class;
        paramsClasses[1] = String.class;

        java.lang.reflect.Constructor constructor = digestClass
            .getConstructor(paramsClasses);

        Object[] params = new Object[2];

        params[0] = algorithmURI.toString();
        params[1] = jcaAlgId;

        // An exception thrown inside the constructor arrives wrapped in InvocationTargetException
        // and is wrapped again by the catch below.
        newDigest = (DigestAlgorithm) constructor.newInstance(params);
      }

      // set the URI.
      newDigest.setURI(algorithmURI);

      return newDigest;
    } catch (Exception ex) {
      // algorithmURI cannot be null here, since it was checked before the try.
      Object[] exArgs = { algorithmURI.toString() };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", exArgs, ex);
    }
  }

  /**
   * Creates a Canonicalization algorithm.
   * 
   * @param algorithmURI
   *          the URI of the CanonicalizationAlgorithmImpl.
   * @return an instance of the implementation class of the
   *         CanonicalizationAlgorithmImpl given as a parameter.
   * @exception AlgorithmFactoryException
   *              if the IXSIL implementation can not create the
   *              CanonicalizationAlgorithmImpl instance.
   */
  public CanonicalizationAlgorithm createCanonicalizationAlgorithm(
      URI algorithmURI) throws AlgorithmFactoryException {
    // algorithmURI must not be null.
    Utils.checkArgForNull(algorithmURI, "algorithmURI");

    // Canonicalization algorithms take no algid entry, so the configured class always needs a
    // public no-argument constructor.
    try {
      // create the new canonicalization algorithm.
      String newC14nAlgorithmClassName = IXSILInit
          .getAlgorithmProperty(C14N_PREFIX_ + algorithmURI.toString());

      // load the class given the class name read from the properties file.
      Class newC14nAlgorithmClass = IXSILInit
          .forName(newC14nAlgorithmClassName);

      // instantiate the canonicalization class.
      CanonicalizationAlgorithm newC14nAlgorithm = (CanonicalizationAlgorithm) newC14nAlgorithmClass
          .newInstance();

      // set the URI.
      newC14nAlgorithm.setURI(algorithmURI);

      return newC14nAlgorithm;
    } catch (Exception ex) {
      Object[] exArgs = { algorithmURI.toString() };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", exArgs, ex);
    }
  }

  /**
   * Creates a SignatureAlgorithmImpl algorithm.
   * 
   * @param algorithmURI
   *          the URI of the SignatureAlgorithmImpl.
   * @return the SignatureAlgorithmImpl instance.
   * @exception AlgorithmFactoryException
   *              if the IXSIL implementation can not create the
   *              SignatureAlgorithmImpl instance.
   */
  public SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI)
      throws AlgorithmFactoryException {
    // algorithmURI must not be null.
    Utils.checkArgForNull(algorithmURI, "algorithmURI");

    try {
      // create the new signature algorithm.
      String newSignatureAlgorithmClassName = IXSILInit
          .getAlgorithmProperty(SIGNATURE_PREFIX_ + algorithmURI.toString());

      // get the algid from the properties file.
      String jcaAlgId = IXSILInit.getAlgorithmProperty(SIGNATURE_PREFIX_
          + ALGID_PREFIX_ + algorithmURI.toString());

      // the SignatureAlgorithmImpl created instance.
      SignatureAlgorithm newSig = null;

      // Same two-way rule as for digests: without "Signature.algid." plus the URI, the no-argument
      // constructor is used. Otherwise a (URI string, JCA name) constructor is used.
      if (jcaAlgId == null) {
        // load the signature class given the class name read from the
        // properties file.
        Class sigClass = IXSILInit.forName(newSignatureAlgorithmClassName);

        // instantiate the signature class.
        newSig = (SignatureAlgorithm) sigClass.newInstance();
      } else {
        // load the signature class given the class name read from the
        // properties file.
        Class sigClass = Class.forName(newSignatureAlgorithmClassName);

        Class[] paramsClasses = new Class[2];

        paramsClasses[0] = String.class;
        paramsClasses[1] = String.class;

        java.lang.reflect.Constructor constructor = sigClass
            .getConstructor(paramsClasses);

        Object[] params = new Object[2];

        params[0] = algorithmURI.toString();
        params[1] = jcaAlgId;

        newSig = (SignatureAlgorithm) constructor.newInstance(params);
      }

      // set the URI.
      newSig.setURI(algorithmURI);

      return newSig;
    } catch (Exception ex) {
      Object[] exArgs = { algorithmURI.toString() };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", exArgs, ex);
    }
  }

  /**
   * Creates a Transform.
   * 
   * @param algorithmURI
   *          the URI of the Transform.
   * @return an instance of the TransformImpl given as a parameter.
   * @exception AlgorithmFactoryException
   *              if the IXSIL implementation can not create the TransformImpl
   *              instance.
   */
  public Transform createTransform(URI algorithmURI)
      throws AlgorithmFactoryException {
    // algorithmURI must not be null.
    Utils.checkArgForNull(algorithmURI, "algorithmURI");

    // Transforms, like canonicalization algorithms, are always built through a public no-argument
    // constructor.
    try {
      // create the new transform.
      String newTransformClassName = IXSILInit
          .getAlgorithmProperty(TRANSFORM_PREFIX_ + algorithmURI.toString());

      // load the class given the class name read from the properties file.
      Class newTransformClass = IXSILInit.forName(newTransformClassName);

      // instantiate the transform class.
      Transform newTransform = (Transform) newTransformClass.newInstance();

      // set the URI.
      newTransform.setURI(algorithmURI);

      return newTransform;
    } catch (Exception ex) {
      Object[] exArgs = { algorithmURI.toString() };

      throw new AlgorithmFactoryException("AlgorithmFactory.02", exArgs, ex);
    }
  }
}
