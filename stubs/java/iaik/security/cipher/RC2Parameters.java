// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters of RC2 in CBC mode (RFC 8018, B.2.3: the parameter version encoding the
 * effective key bits, and the IV); the JDK's own RC2 parameters (provider "SunJCE") do the
 * encoding.
 */
public class RC2Parameters extends AlgorithmParametersSpi {

  private final AlgorithmParameters jdkParameters;

  public RC2Parameters() {
    try {
      jdkParameters = AlgorithmParameters.getInstance("RC2", "SunJCE");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new ProviderException("The JDK's RC2 parameters are not available", e);
    }
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    jdkParameters.init(paramSpec);
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    jdkParameters.init(params);
  }

  @Override
  protected void engineInit(byte[] params, String format) throws IOException {
    jdkParameters.init(params);
  }

  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
      throws InvalidParameterSpecException {
    return jdkParameters.getParameterSpec(paramSpec);
  }

  @Override
  protected byte[] engineGetEncoded() throws IOException {
    return jdkParameters.getEncoded();
  }

  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    return jdkParameters.getEncoded();
  }

  @Override
  protected String engineToString() {
    return jdkParameters.toString();
  }
}
