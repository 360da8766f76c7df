// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.lang.reflect.Method;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The transformation behind a cipher of this package (see {@link EngineCipher}): a block cipher
 * in one mode, or a mode (CFB, OFB, PCBC) wrapped around another engine. Modes are numbered
 * 1 ECB, 2 CBC, 3 OFB, 4 CFB and 5 PCBC; encrypt and decrypt process one block of
 * {@link #getBlockSize()} bytes per call.
 */
abstract class CipherEngine {

  /** The block size in bytes; modes with segments set it to the segment size. */
  int blockSize;
  /** The mode configured, 0 if none was accepted. */
  int mode;
  /** The IV in use, null in modes without one. */
  byte[] iv;

  private final String algorithm;

  CipherEngine(String algorithm, int blockSize) {
    this.algorithm = algorithm;
    this.blockSize = blockSize;
    this.mode = 1;
  }

  String getAlgorithm() {
    return algorithm;
  }

  int getBlockSize() {
    return blockSize;
  }

  /**
   * Selects the mode; the default engine knows only ECB.
   *
   * @param size the segment size in bytes of CFB and OFB, -1 for the block size
   * @return whether the mode is supported
   */
  boolean configure(int mode, int size) {
    this.mode = mode == 1 ? 1 : 0;
    return mode == 1;
  }

  abstract void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  /** Initializes with the IV of opaque parameters. */
  void initWithParameters(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    AlgorithmParameterSpec spec = null;
    if (params != null) {
      try {
        spec = params.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException("The parameters do not carry an IV: " + e.getMessage());
      }
    }
    init(opmode, key, spec, random);
  }

  /** @return the IV in use as the IAIK provider's "IV" parameters, null without one */
  AlgorithmParameters getParameters() {
    if (iv == null) {
      return null;
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("IV", "IAIK");
      params.init(new IvParameterSpec(iv));
      return params;
    } catch (Exception e) {
      return null;
    }
  }

  byte[] getIV() {
    return iv;
  }

  abstract void encrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
      throws IllegalBlockSizeException;

  abstract void decrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
      throws IllegalBlockSizeException;

  /**
   * Takes the IV from the parameters (an IvParameterSpec or any spec with a getIV() method, such
   * as RC2ParameterSpec or the CAST128 and IDEA specs); without parameters, encryption draws a
   * random one and decryption fails.
   */
  byte[] createIv(int opmode, AlgorithmParameterSpec params, SecureRandom random, int length)
      throws InvalidAlgorithmParameterException {
    byte[] newIv = null;
    if (params instanceof IvParameterSpec) {
      newIv = ((IvParameterSpec) params).getIV();
    } else if (params != null) {
      try {
        Method getIV = params.getClass().getMethod("getIV");
        newIv = (byte[]) getIV.invoke(params);
      } catch (Exception e) {
        throw new InvalidAlgorithmParameterException("The parameters carry no IV: " + params.getClass().getName());
      }
    }
    if (newIv == null) {
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
        throw new InvalidAlgorithmParameterException("Decryption needs the IV");
      }
      newIv = new byte[length];
      (random == null ? new SecureRandom() : random).nextBytes(newIv);
    }
    if (newIv.length != length) {
      throw new InvalidAlgorithmParameterException("The IV must be " + length + " bytes long; found: " + newIv.length);
    }
    return newIv.clone();
  }
}
