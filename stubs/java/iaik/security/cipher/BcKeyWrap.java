// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * A CMS key wrap (RFC 3217) done by Bouncy Castle's wrapper: wrap and unwrap keys, or encrypt and
 * decrypt a key's bytes given as the whole input of doFinal.
 */
abstract class BcKeyWrap extends CipherSpi {

  private final Wrapper wrapper;
  private final ByteArrayOutputStream input = new ByteArrayOutputStream();
  private boolean wrapping;
  private boolean initialized;

  BcKeyWrap(Wrapper wrapper) {
    this.wrapper = wrapper;
  }

  /** @return the key encryption key (and parameters) as Bouncy Castle takes them */
  abstract CipherParameters parameters(byte[] kek, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    throw new NoSuchAlgorithmException("A key wrap has no mode");
  }

  @Override
  protected void engineSetPadding(String padding) {
    throw new UnsupportedOperationException("A key wrap has no padding");
  }

  @Override
  protected int engineGetBlockSize() {
    return 8;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    // The CMS wraps add an IV, a checksum and padding of less than a block.
    return input.size() + inputLen + 32;
  }

  @Override
  protected byte[] engineGetIV() {
    return null;
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    return null;
  }

  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      throw new InvalidKeyException("The key has no encoding");
    }
    return encoded.length * 8;
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null) {
      throw new InvalidAlgorithmParameterException("Parameters of this key wrap are given as a spec");
    }
    engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] kek = key.getEncoded();
    if (kek == null) {
      throw new InvalidKeyException("The key encryption key has no encoding");
    }
    wrapping = opmode == Cipher.WRAP_MODE || opmode == Cipher.ENCRYPT_MODE;
    CipherParameters parameters = parameters(kek, params);
    try {
      wrapper.init(wrapping, wrapping ? new ParametersWithRandom(parameters, random == null ? new SecureRandom() : random)
          : parameters);
    } catch (IllegalArgumentException e) {
      throw new InvalidKeyException(e.getMessage());
    }
    input.reset();
    initialized = true;
  }

  @Override
  protected byte[] engineUpdate(byte[] in, int inputOffset, int inputLen) {
    checkInitialized();
    input.write(in, inputOffset, inputLen);
    return new byte[0];
  }

  @Override
  protected int engineUpdate(byte[] in, int inputOffset, int inputLen, byte[] output, int outputOffset) {
    engineUpdate(in, inputOffset, inputLen);
    return 0;
  }

  @Override
  protected byte[] engineDoFinal(byte[] in, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    checkInitialized();
    if (in != null) {
      input.write(in, inputOffset, inputLen);
    }
    byte[] data = input.toByteArray();
    input.reset();
    try {
      return wrapping ? wrapper.wrap(data, 0, data.length) : wrapper.unwrap(data, 0, data.length);
    } catch (InvalidCipherTextException e) {
      throw new BadPaddingException("The key cannot be unwrapped: " + e.getMessage());
    } catch (RuntimeException e) {
      throw new IllegalBlockSizeException(e.getMessage());
    }
  }

  @Override
  protected int engineDoFinal(byte[] in, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    byte[] result = engineDoFinal(in, inputOffset, inputLen);
    if (output.length - outputOffset < result.length) {
      throw new ShortBufferException("The output buffer needs " + result.length + " bytes");
    }
    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }

  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      throw new InvalidKeyException("The key to wrap has no encoding");
    }
    try {
      return engineDoFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    if (wrappedKeyType != Cipher.SECRET_KEY) {
      throw new InvalidKeyException("Only secret keys can be unwrapped");
    }
    try {
      return new SecretKey(engineDoFinal(wrappedKey, 0, wrappedKey.length), wrappedKeyAlgorithm);
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  private void checkInitialized() {
    if (!initialized) {
      throw new IllegalStateException("The key wrap has not been initialized");
    }
  }
}
