// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of the password recipient's key wrap (id-alg-PWRI-KEK, RFC 3211, 2.3): the
 * algorithm, with its parameters, that encrypts the content-encryption key under the KEK.
 */
public class PWRIKekWrapParameterSpec implements AlgorithmParameterSpec {

  private final AlgorithmID encryptionAlgorithm;

  public PWRIKekWrapParameterSpec(AlgorithmID encryptionAlgorithm) {
    this.encryptionAlgorithm = encryptionAlgorithm;
  }

  /** @return the key encryption algorithm itself, so that its parameters can be set */
  public AlgorithmID getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }
}
