// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.AlgorithmParameters;

import org.bouncycastle.crypto.engines.CAST5Engine;

/**
 * The CAST-128 engine (RFC 2144) behind {@link CAST128}: 8-byte blocks, keys of 40 to 128 bits,
 * ECB or CBC. Its parameters carry the key length besides the IV.
 */
final class j extends BcBlockEngine {

  j() {
    super("CAST128", new CAST5Engine(), 5, 16);
  }

  @Override
  AlgorithmParameters getParameters() {
    if (iv == null) {
      return null;
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("CAST128", "IAIK");
      params.init(new CAST128ParameterSpec(getKeyLength(), iv));
      return params;
    } catch (Exception e) {
      return null;
    }
  }
}
