package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the asymmetric ciphers, which process one block per operation: the input of update
 * calls is collected, and doFinal hands it to the subclass as one block. Wrapping encrypts the
 * encoded key; unwrapping decrypts it and rebuilds the key.
 */
public abstract class AsymmetricCipher extends CipherSpi {

  /**
   * Input collected across update calls. init and doFinal reset it.
   */
  private final ByteArrayOutputStream input = new ByteArrayOutputStream();
  private SecureRandom prng;
  private boolean initialized;

  /**
   * Initializes the subclass for the operation, with either opaque or transparent parameters (the
   * other is null).
   *
   * @return the length in bytes of a block
   */
  protected abstract int implInit(int opmode, Key key, AlgorithmParameters params, AlgorithmParameterSpec spec)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  /** Encrypts or decrypts one block, as initialized. */
  protected abstract byte[] implProcessData(byte[] input, int offset, int inputLength)
      throws BadPaddingException, IllegalBlockSizeException;

  protected abstract int implGetOutputSize(int inputLength);

  /** @return the source of randomness given at init (a new SecureRandom if none was) */
  protected SecureRandom getPrng() {
    if (prng == null) {
      prng = new SecureRandom();
    }
    return prng;
  }

  @Override
  protected int engineGetBlockSize() {
    // Zero: the data is handled as one block at doFinal, not block by block in update.
    return 0;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    SecurityEngine.assertCryptoOperationsAllowed();
    // Counts the input already collected as well as the new input.
    return implGetOutputSize(input.size() + inputLen);
  }

  @Override
  protected byte[] engineGetIV() {
    return null;
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      init(opmode, key, null, null, random);
    } catch (InvalidAlgorithmParameterException e) {
      // This engineInit may throw only InvalidKeyException, so parameter errors from the subclass
      // are carried in one.
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    init(opmode, key, null, params, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    init(opmode, key, params, null, random);
  }

  private void init(int opmode, Key key, AlgorithmParameters params, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    SecurityEngine.assertCryptoOperationsAllowed();
    // A null random is accepted; getPrng creates a SecureRandom when one is first needed.
    prng = random;
    // Cleared before implInit, so a failing implInit leaves the cipher unusable rather than
    // keeping the old setup. The reset drops input left from an earlier operation.
    initialized = false;
    input.reset();
    implInit(opmode, key, params, spec);
    initialized = true;
  }

  @Override
  protected byte[] engineUpdate(byte[] in, int inputOffset, int inputLen) {
    checkInitialized();
    input.write(in, inputOffset, inputLen);
    // Nothing is produced before doFinal.
    return new byte[0];
  }

  @Override
  protected int engineUpdate(byte[] in, int inputOffset, int inputLen, byte[] output, int outputOffset) {
    engineUpdate(in, inputOffset, inputLen);
    // No bytes are ever written here.
    return 0;
  }

  @Override
  protected byte[] engineDoFinal(byte[] in, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    checkInitialized();
    // in may be null when doFinal is called with no input.
    if (in != null) {
      input.write(in, inputOffset, inputLen);
    }
    byte[] data = input.toByteArray();
    // Reset before processing, so a failing block leaves no data behind for the next operation.
    input.reset();
    return implProcessData(data, 0, data.length);
  }

  @Override
  protected int engineDoFinal(byte[] in, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    // Checked before any input is consumed. The size includes the input already collected.
    if (output.length - outputOffset < engineGetOutputSize(inputLen)) {
      throw new ShortBufferException("The output buffer needs " + engineGetOutputSize(inputLen) + " bytes");
    }
    byte[] result = engineDoFinal(in, inputOffset, inputLen);
    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }

  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    // getEncoded may return null, for keys without an encoding.
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      throw new InvalidKeyException("The key to wrap has no encoding");
    }
    try {
      return engineDoFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException e) {
      // engineWrap cannot throw BadPaddingException, so it is reported as an InvalidKeyException.
      throw new InvalidKeyException(e);
    }
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] encoded;
    try {
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      throw new InvalidKeyException("The key cannot be unwrapped", e);
    }
    try {
      switch (wrappedKeyType) {
        case Cipher.SECRET_KEY:
          // A secret key is taken as raw bytes, a public key as X.509 and a private key as PKCS#8.
          // An unknown algorithm name raises NoSuchAlgorithmException to the caller.
          return new SecretKeySpec(encoded, wrappedKeyAlgorithm);
        case Cipher.PUBLIC_KEY:
          return KeyFactory.getInstance(wrappedKeyAlgorithm).generatePublic(new X509EncodedKeySpec(encoded));
        case Cipher.PRIVATE_KEY:
          return KeyFactory.getInstance(wrappedKeyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        default:
          throw new InvalidKeyException("Unknown key type " + wrappedKeyType);
      }
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException("The unwrapped key cannot be decoded", e);
    }
  }

  private void checkInitialized() {
    if (!initialized) {
      throw new IllegalStateException("The cipher has not been initialized");
    }
  }
}
