// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A JCA cipher over a {@link CipherEngine}: modes ECB and CBC (done by the engine), OFB[n],
 * CFB[n] and PCBC (wrapped around it), padding "PKCS5Padding" (the default for block ciphers) or
 * "NoPadding", and the buffering of the Cipher API. After doFinal the engine is initialized again
 * with the same key and IV, as the Cipher API requires.
 */
public abstract class EngineCipher extends CipherSpi {

  private final CipherEngine baseEngine;
  /** The engine in use: the base engine, or a mode wrapped around it. */
  CipherEngine engine;
  private boolean padding;

  private byte[] buffer;
  private int buffered;
  private boolean initialized;
  private int opmode;
  private Key key;
  private AlgorithmParameterSpec params;
  private AlgorithmParameters algorithmParameters;
  private SecureRandom random;

  protected EngineCipher(CipherEngine engine) {
    this.baseEngine = engine;
    this.engine = engine;
    engine.configure(1, 0);
    this.padding = engine.getBlockSize() > 1;
  }

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    String upperMode = mode.toUpperCase();
    CipherEngine newEngine = baseEngine;
    int code;
    int size = -1;
    if (upperMode.equals("ECB")) {
      code = 1;
    } else if (upperMode.equals("CBC")) {
      code = 2;
    } else if (upperMode.equals("PCBC")) {
      newEngine = new PcbcMode(baseEngine);
      code = 5;
    } else if (upperMode.startsWith("OFB") || upperMode.startsWith("CFB")) {
      code = upperMode.startsWith("OFB") ? 3 : 4;
      newEngine = code == 3 ? (CipherEngine) new OfbMode(baseEngine) : new CfbMode(baseEngine);
      if (upperMode.length() > 3) {
        try {
          int bits = Integer.parseInt(upperMode.substring(3));
          if (bits <= 0 || bits % 8 != 0 || bits / 8 > baseEngine.getBlockSize()) {
            throw new NoSuchAlgorithmException("Invalid feedback size in mode " + mode);
          }
          size = bits / 8;
        } catch (NumberFormatException e) {
          throw new NoSuchAlgorithmException("Invalid feedback size in mode " + mode);
        }
      }
    } else {
      throw new NoSuchAlgorithmException("Unsupported mode " + mode);
    }
    if (!newEngine.configure(code, size)) {
      baseEngine.configure(1, 0);
      throw new NoSuchAlgorithmException("The " + baseEngine.getAlgorithm() + " cipher does not support mode " + mode);
    }
    engine = newEngine;
    initialized = false;
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (padding.equalsIgnoreCase("NoPadding")) {
      this.padding = false;
    } else if (padding.equalsIgnoreCase("PKCS5Padding")) {
      this.padding = true;
    } else {
      throw new NoSuchPaddingException("Unsupported padding " + padding);
    }
  }

  @Override
  protected int engineGetBlockSize() {
    return engine.getBlockSize();
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    int total = buffered + inputLen;
    int blockSize = engine.getBlockSize();
    if (padded() && !decrypting()) {
      return (total / blockSize + 1) * blockSize;
    }
    return total;
  }

  @Override
  protected byte[] engineGetIV() {
    byte[] iv = engine.getIV();
    return iv == null ? null : iv.clone();
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    return engine.getParameters();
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
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    checkKey(key);
    engine.init(opmode, key, params, random);
    started(opmode, key, params, null, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    checkKey(key);
    engine.initWithParameters(opmode, key, params, random);
    started(opmode, key, null, params, random);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    byte[] out = new byte[updateLength(inputLen)];
    try {
      engineUpdate(input, inputOffset, inputLen, out, 0);
    } catch (ShortBufferException e) {
      throw new ProviderException(e);
    }
    return out;
  }

  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    checkInitialized();
    int length = updateLength(inputLen);
    if (output.length - outputOffset < length) {
      throw new ShortBufferException("The output buffer needs " + length + " bytes");
    }
    if (input == output && inputLen > 0) {
      input = java.util.Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen);
      inputOffset = 0;
    }
    int blockSize = engine.getBlockSize();
    int produced = 0;
    try {
      while (produced < length) {
        if (buffered > 0 || inputLen < blockSize) {
          int fill = Math.min(blockSize - buffered, inputLen);
          System.arraycopy(input, inputOffset, buffer, buffered, fill);
          buffered += fill;
          inputOffset += fill;
          inputLen -= fill;
          process(buffer, 0, output, outputOffset + produced);
          buffered = 0;
        } else {
          process(input, inputOffset, output, outputOffset + produced);
          inputOffset += blockSize;
          inputLen -= blockSize;
        }
        produced += blockSize;
      }
    } catch (IllegalBlockSizeException e) {
      throw new ProviderException(e);
    }
    if (inputLen > 0) {
      System.arraycopy(input, inputOffset, buffer, buffered, inputLen);
      buffered += inputLen;
    }
    return produced;
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    checkInitialized();
    int blockSize = engine.getBlockSize();
    byte[] out = new byte[updateLength(inputLen) + blockSize];
    try {
      int produced = input == null ? 0 : engineUpdate(input, inputOffset, inputLen, out, 0);
      if (padded() && !decrypting()) {
        byte pad = (byte) (blockSize - buffered);
        for (int i = buffered; i < blockSize; i++) {
          buffer[i] = pad;
        }
        process(buffer, 0, out, produced);
        produced += blockSize;
      } else if (padded()) {
        if (buffered != blockSize) {
          throw new IllegalBlockSizeException("Padded decryption needs a multiple of " + blockSize + " bytes");
        }
        process(buffer, 0, buffer, 0);
        int pad = buffer[blockSize - 1] & 0xff;
        if (pad < 1 || pad > blockSize) {
          throw new BadPaddingException("Invalid PKCS#5 padding");
        }
        for (int i = blockSize - pad; i < blockSize; i++) {
          if (buffer[i] != (byte) pad) {
            throw new BadPaddingException("Invalid PKCS#5 padding");
          }
        }
        System.arraycopy(buffer, 0, out, produced, blockSize - pad);
        produced += blockSize - pad;
      } else if (buffered != 0) {
        throw new IllegalBlockSizeException("The input must be a multiple of " + blockSize + " bytes without padding");
      }
      return java.util.Arrays.copyOf(out, produced);
    } catch (ShortBufferException e) {
      throw new ProviderException(e);
    } finally {
      restart();
    }
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    if (!decrypting() && output.length - outputOffset < engineGetOutputSize(inputLen)) {
      throw new ShortBufferException("The output buffer needs " + engineGetOutputSize(inputLen) + " bytes");
    }
    byte[] result = engineDoFinal(input, inputOffset, inputLen);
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
      throw new InvalidKeyException("The key cannot be unwrapped: " + e.getMessage());
    }
  }

  private void checkKey(Key key) throws InvalidKeyException {
    if (key == null || key.getEncoded() == null) {
      throw new InvalidKeyException("The key must have an encoding");
    }
  }

  private void started(int opmode, Key key, AlgorithmParameterSpec params, AlgorithmParameters algorithmParameters,
      SecureRandom random) {
    this.opmode = opmode;
    this.key = key;
    this.params = params;
    this.algorithmParameters = algorithmParameters;
    this.random = random;
    this.buffer = new byte[engine.getBlockSize()];
    this.buffered = 0;
    this.initialized = true;
  }

  /** Initializes the engine again with the same key and parameters (IV), for the next message. */
  private void restart() {
    buffered = 0;
    byte[] iv = engine.getIV();
    try {
      if (algorithmParameters != null) {
        engine.initWithParameters(opmode, key, algorithmParameters, random);
      } else {
        // A generated IV is kept for the next message too.
        engine.init(opmode, key, params == null && iv != null ? new IvParameterSpec(iv) : params, random);
      }
    } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw new ProviderException(e);
    }
  }

  private void checkInitialized() {
    if (!initialized) {
      throw new IllegalStateException("The cipher has not been initialized");
    }
  }

  private boolean decrypting() {
    return opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
  }

  private boolean padded() {
    return padding && engine.getBlockSize() > 1;
  }

  /** @return the bytes an update with inputLen more bytes gives */
  private int updateLength(int inputLen) {
    int blockSize = engine.getBlockSize();
    int total = buffered + inputLen;
    if (decrypting() && padded()) {
      total--;
    }
    return total <= 0 ? 0 : total / blockSize * blockSize;
  }

  private void process(byte[] in, int inOffset, byte[] out, int outOffset) throws IllegalBlockSizeException {
    if (decrypting()) {
      engine.decrypt(in, inOffset, engine.getBlockSize(), out, outOffset);
    } else {
      engine.encrypt(in, inOffset, engine.getBlockSize(), out, outOffset);
    }
  }
}
