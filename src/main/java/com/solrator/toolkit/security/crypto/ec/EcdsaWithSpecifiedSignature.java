package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * ECDSA (with id encoded in algorithm parameters) signature and verification.
 * <p>
 * This implementation supports the ECDSA signature and verification primitive for the following algorithms:
 * <ul>
 * <li>SPECIFIEDwithECDSA;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 */
public final class EcdsaWithSpecifiedSignature extends EcdsaSignature {

  /**
   * Creates the Signature implementation.
   */
  public EcdsaWithSpecifiedSignature() {
    // Registers SPECIFIEDwithECDSA. The hash algorithm comes from the algorithm parameters, not
    // from the name.
    super("SPECIFIEDwithECDSA", true, "com.solrator.toolkit.security.crypto.ec.aj", "com.solrator.toolkit.security.crypto.ec.aa", null);
  }


  /**
   * Generates a set of default algorithm parameters.
   *
   * @return a set of default algorithm parameters.
   */
  @Override
  protected AlgorithmParameterSpec generateDefaultParameters() {
    // The default parameters select SHA-256, through the spec's no-argument constructor.
    return new EcdsaWithSpecifiedParameterSpec();
  }


  /**
   * Asserts that the specified algorithm parameters are valid for usage with this algorithm wrapper.
   *
   * @param parameterSpecification the algorithm parameters to test.
   * @throws InvalidAlgorithmParameterException if the algorithm parameters were not valid/supported by this algorithm
   *           wrapper.
   */
  @Override
  protected void assertParametersValid(AlgorithmParameterSpec parameterSpecification) throws InvalidAlgorithmParameterException {
    // Null also fails this instanceof test, so an explicit spec of this exact family is always
    // required. The message then reports null as the type found.
    if (!(parameterSpecification instanceof EcdsaWithSpecifiedParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "Unsupported SPECIFIEDwithECDSA parameter specification; This SPECIFIEDwithECDSA algorithm implementation only supports the following RSA-PSS "
              + "algorithm parameter specifications: ['" + EcdsaWithSpecifiedParameterSpec.class.getName() + "'], found: '"
              + (parameterSpecification == null ? null : parameterSpecification.getClass().getName()) + "'");
    }
  }


  /**
   * Converts an algorithm parameter specification to an algorithm parameter instance.
   *
   * @param parameterSpecification the input parameter specification.
   * @return the new instance of parameter object.
   */
  @Override
  protected AlgorithmParameters toAlgorithmParameters(AlgorithmParameterSpec parameterSpecification) {
    // if explicit algorithm parameters were not provided, just return null
    if (parameterSpecification == null) {
      // A null spec yields null, not a default parameter set.
      return null;
    }

    AlgorithmParameters spParams = null;

    // instantiate from the Entrust provider
    try {
      // Only the named provider is consulted. A missing algorithm there is reported as a tampered
      // provider, and a missing provider as an absent one; both are unchecked exceptions.
      spParams = AlgorithmParameters.getInstance("SPECIFIEDwithECDSA", "Entrust");
    }
    catch (NoSuchAlgorithmException e) {
      throw new EntrustProviderTamperedException("AlgorithmParameters", e);
    }
    catch (NoSuchProviderException e) {
      throw new EntrustProviderMissingException();
    }

    // initialize the parameter object from the input parameter specification
    try {
      spParams.init(parameterSpecification);
    }
    catch (InvalidParameterSpecException e) {
      // A spec of the right type is expected to convert, so a failure here is reported as an
      // internal logic error.
      throw new EntrustLogicError(
          "Failed while converting between transparent and opaque SPECIFIEDwithECDSA algorithm parameter representations, please report this problem to Entrust",
          e);
    }

    return spParams;
  }
}
