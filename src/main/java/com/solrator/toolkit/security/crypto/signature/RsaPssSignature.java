package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;

import iaik.asn1.ObjectID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * This abstract digital signature class is the base class of the RSA-PSS digital
 * signature algorithm implementations, whose algorithm parameters are given as a
 * {@linkplain RsaPssParameterSpec RSA-PSS parameter specification}.
 *
 * @see  RsaSignature
 * @see  RsaPssParameterSpec
 * @see  RsaPssWithNoneSignature
 * @see  RsaPssWithDigestSignature
 */
public abstract class RsaPssSignature extends RsaSignature {

  /** The default set of RSA-PSS algorithm parameters. */
  private final static RsaPssParameterSpec defaultParameterSpec = new RsaPssParameterSpec();

  /**
   * Constructor.
   *
   * @param  digestAlg
   *         This is the digital signature algorithm name.
   * @param  digestInternal
   *         This is the digest flag passed on to the base class.
   */
  RsaPssSignature(String digestAlg, boolean digestInternal) {
    // Both PSS variants share the same toolkit and JCA implementations. The null means no IAIK
    // implementation, so PSS has none.
    super(
      digestAlg,
      digestInternal,
      // Toolkit implementation:
      "com.solrator.toolkit.security.crypto.rsa.SoftwareRsaPssSignature",
      // JCA implementation:
      "com.solrator.toolkit.security.crypto.rsa.Pkcs11RsaPssSignature",
      // IAIK implementation:  Not supported
      null
    );
  } // class RsaPssSignature(String, boolean)

  /**
   * Returns the default set of RSA-PSS algorithm parameters.
   *
   * @return  This returns the default set of RSA-PSS algorithm parameters.
   */
  @Override
  protected final AlgorithmParameterSpec generateDefaultParameters() {
    // One shared spec instance is handed to every caller, not a new one each time.
    return defaultParameterSpec;
  } // generateDefaultParameters()

  /**
   * Asserts that the given RSA-PSS algorithm parameters are an {@link RsaPssParameterSpec}.
   *
   * @param  paramSpec
   *         This is the RSA-PSS algorithm parameters used for this Entrust digital signature.
   * @exception  InvalidAlgorithmParameterException
   *             If the given parameters are not an {@link RsaPssParameterSpec}.
   */
  @Override
  protected final void assertParametersValid(AlgorithmParameterSpec paramSpec)
    throws InvalidAlgorithmParameterException {
    // Make sure the provided parameters are of the appropriate class:
    if (!(paramSpec instanceof RsaPssParameterSpec))
      throw new InvalidAlgorithmParameterException(
        "Unsupported RSA-PSS parameter specification; " + "This RSA-PSS algorithm " +
        "implementation only supports the following RSA-PSS algorithm parameter " +
        "specifications: " + "['" + RsaPssParameterSpec.class.getName() + "'], " +
        "found: '" + paramSpec.getClass().getName() + "'"
      );
  } // assertParametersValid(AlgorithmParameterSpec)

  /**
   * Takes the JDK's PSSParameterSpec (as JSSE gives it) as the equal {@link RsaPssParameterSpec}.
   */
  @Override
  protected void engineSetParameter(AlgorithmParameterSpec paramSpec)
    throws InvalidAlgorithmParameterException {
    if (paramSpec instanceof PSSParameterSpec) {
      PSSParameterSpec pss = (PSSParameterSpec) paramSpec;
      if (!"MGF1".equalsIgnoreCase(pss.getMGFAlgorithm()) || !(pss.getMGFParameters() instanceof MGF1ParameterSpec))
        throw new InvalidAlgorithmParameterException("Unsupported mask generation function: " + pss.getMGFAlgorithm());
      AlgorithmID mgf = new AlgorithmID(ObjectID.Algorithms.id_mgf1);
      mgf.setParameters(digestAlgorithm(((MGF1ParameterSpec) pss.getMGFParameters()).getDigestAlgorithm()).toASN1Object());
      paramSpec = new RsaPssParameterSpec(digestAlgorithm(pss.getDigestAlgorithm()), mgf,
        Integer.valueOf(pss.getSaltLength()), Integer.valueOf(pss.getTrailerField()));
    }
    super.engineSetParameter(paramSpec);
  } // engineSetParameter(AlgorithmParameterSpec)

  /** The digest algorithm of a JCA digest name such as "SHA-256". */
  private static AlgorithmID digestAlgorithm(String name) throws InvalidAlgorithmParameterException {
    switch (name.toUpperCase().replace("-", "")) {
      case "SHA1": return AlgorithmID.MessageDigestAlgs.id_sha1;
      case "SHA224": return AlgorithmID.MessageDigestAlgs.id_sha224;
      case "SHA256": return AlgorithmID.MessageDigestAlgs.id_sha256;
      case "SHA384": return AlgorithmID.MessageDigestAlgs.id_sha384;
      case "SHA512": return AlgorithmID.MessageDigestAlgs.id_sha512;
      default: throw new InvalidAlgorithmParameterException("Unsupported RSA-PSS digest: " + name);
    }
  } // digestAlgorithm(String)

  /**
   * Converts the provided RSA-PSS algorithm parameters (specified within a java.security.spec
   * object) to an opaque RSA-PSS algorithm parameters object.
   *
   * @param  paramSpec
   *         This is the RSA-PSS algorithm parameters specification to convert, or {@code null}
   *         if there are none.
   * @return This returns the RSA-PSS algorithm parameters specification converted to an opaque
   *         RSA-PSS algorithm parameters object representation, or {@code null} if there are
   *         none.
   */
  @Override
  protected final AlgorithmParameters toAlgorithmParameters(AlgorithmParameterSpec paramSpec) {
    // No parameters maps to no opaque object rather than an error.
    if (paramSpec == null) return null;
    // Create the Entrust version of the *opaque* RSA-PSS algorithm parameter
    // representation:
    AlgorithmParameters params;
    try {
      // Tied to the "Entrust" provider. A missing algorithm or provider is rethrown as a runtime
      // exception.
      params = AlgorithmParameters.getInstance("RSA-PSS", "Entrust");
    }
    catch (NoSuchAlgorithmException e) {
      throw new EntrustProviderTamperedException("AlgorithmParameters", e);
    }
    catch (NoSuchProviderException e) {
      throw new EntrustProviderMissingException();
    }
    // Convert the provided RSA-PSS algorithm parameters specification to its
    // opaque representation:
    try {
      // This init call is expected to take an RsaPssParameterSpec, so a failure is reported as
      // EntrustLogicError.
      params.init(paramSpec);
    }
    catch (InvalidParameterSpecException e) {
      throw new EntrustLogicError(
        "Failed while converting between transparent and opaque RSA-PSS " +
        "algorithm parameter representations, please report this problem to " +
        "Entrust", e);
    }
    return params;
  } // toAlgorithmParameters(AlgorithmParameterSpec)

} // abstract class RsaPssSignature
