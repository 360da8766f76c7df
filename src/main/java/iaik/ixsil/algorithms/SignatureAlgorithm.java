package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;

/**
 * Algorithms used in <a href="http://www.w3.org/2000/09/xmldsig#">http://www.w3.org/2000/09/xmldsig#
 * </a>signature generation and validation.<br>
 * All method have to be provider independent to allow the signature algorithm
 * to use the appropriate provider:
 * <ul>
 * <li>by default use the current provider,
 * <li>if there is a specific provider defined by the application, use it.
 * </ul>
 *
 */
public abstract class SignatureAlgorithm extends iaik.ixsil.algorithms.Algorithm {
  // the signer's private key if the algorithm implemented by this class as
  // signer implementing algorithm.
  protected PrivateKey privateKey_;

  // the name of the JCE provider to use for this algorithm.
  protected String jCEProviderName_;

  // the input stream used as input for the algorithm class.
  protected InputStream input_;

  /**
   * Sign the input data _until this method is called and returns an input
   * stream containing the signature value.
   * 
   * @return the signature value.
   * @exception AlgorithmException
   *              if there is an error during signing.
   */
  public abstract InputStream sign() throws AlgorithmException;

  /**
   * Verify the given signature value on the input data given _until this method
   * is called.
   * 
   * @param signatureValue
   *          the signature value to verify on input data.
   * @return <code>true</code> if the signature value is correct and
   *         <code>false</code> if not.
   * @exception AlgorithmException
   *              if the signature value can not be verified.
   */
  public abstract boolean verify(InputStream signatureValue)
      throws AlgorithmException;

  /**
   * Sets the verifier's public key to use with the verify method ( in case of a
   * public key algorithm).
   * 
   * @param verifierKey
   *          the key to use for verification.
   * @exception AlgorithmException
   *              if the key can not be set.
   */
  public abstract void setVerifierKey(Key verifierKey)
      throws AlgorithmException;

  /**
   * True if the verifer's public key is unknown ( should be extracted from
   * signature bytes, for instance with DSsecKeyInfo ) or <code>false</code> if
   * the key is known and can be set with the setVerifierKey method.
   * 
   * @return <code>true</code> if the key is unknown and <code>false</code> if
   *         not.
   */
  public abstract boolean verifierKeyUnknown();

  /**
   * Sets the input stream to use as input for the algorithm.
   * 
   * @param input
   *          the stream containing the data to process.
   */
  public void setInput(InputStream input) {
    // Null input is rejected. Each call replaces the previous stream.
    Utils.checkArgForNull(input, "input");

    input_ = input;
  }

  /**
   * Sets the name of the JCE provider class to use.
   * 
   * @param providerName
   *          the name of the JCE provider class to use or <code>null</code>
   *          if the default provider should be used.
   * @exception AlgorithmException
   *              if the named provider is not configured.
   */
  public void setJCEProviderName(String providerName)
      throws AlgorithmException {
    // Null clears the setting and returns to default provider selection.
    if (providerName == null) {
      jCEProviderName_ = null;

      return;
    }

    // check if the provider name is valid.
    Provider[] providers = Security.getProviders();

    // Only providers installed at the time of this call are checked, using an exact,
    // case-sensitive name match.
    for (int i = 0; i < providers.length; i++) {
      if (providers[i].getName().equals(providerName)) {
        jCEProviderName_ = providerName;

        return;
      }
    }

    // When no provider matches, the previously stored name stays unchanged.
    throw new AlgorithmException("Algorithm.48", new Object[] { providerName });
  }

  /**
   * Sets the private key to use for signing.
   * 
   * @param signerKey
   *          the private key to use for signing.
   * @exception AlgorithmException
   *              if the key can not be set.
   */
  public void setSignerKey(PrivateKey signerKey)
      throws iaik.ixsil.exceptions.AlgorithmException {
    // A null key raises IXSILIllegalArgumentException, not AlgorithmException, and leaves the
    // stored key unchanged.
    if (signerKey == null) {
      Object[] exArgs = { "signerKey" };

      throw new IXSILIllegalArgumentException("IXSILIllegalArgument.01", exArgs);
    }

    privateKey_ = signerKey;
  }
}
