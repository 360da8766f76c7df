// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

/**
 * Creates the algorithm implementations for algorithm URIs.
 */
public abstract class AlgorithmFactory {

  /**
   * @return an instance of the factory class named by the algorithm property
   *         AlgorithmFactory.ImplementingClass
   */
  public static AlgorithmFactory createFactory() throws AlgorithmFactoryException {
    String className = null;
    try {
      className = IXSILInit.getAlgorithmProperty("AlgorithmFactory.ImplementingClass");
      return (AlgorithmFactory) IXSILInit.forName(className).newInstance();
    } catch (Exception e) {
      throw new AlgorithmFactoryException("AlgorithmFactory.01", new Object[] {className}, e);
    }
  }

  public abstract DigestAlgorithm createDigestAlgorithm(URI algorithmURI)
      throws AlgorithmFactoryException;

  public abstract CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI algorithmURI)
      throws AlgorithmFactoryException;

  public abstract SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI)
      throws AlgorithmFactoryException;

  public abstract Transform createTransform(URI algorithmURI) throws AlgorithmFactoryException;
}
