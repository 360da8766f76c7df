package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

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
