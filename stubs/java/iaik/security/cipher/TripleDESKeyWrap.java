// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.DESedeWrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The CMS Triple-DES key wrap (RFC 3217, 3): a Triple DES key wrapped under a Triple DES key
 * encryption key.
 */
public class TripleDESKeyWrap extends BcKeyWrap {

  public TripleDESKeyWrap() {
    super(new DESedeWrapEngine());
  }

  @Override
  CipherParameters parameters(byte[] kek, AlgorithmParameterSpec params) {
    return new KeyParameter(kek);
  }
}
