package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class CfbMode extends CipherEngine {

  private byte[] keystream;
  private byte[] shiftRegister;
  private CipherEngine delegate;
  private int cipherBlockSize;

  CfbMode(CipherEngine delegate) {
    super(delegate.getAlgorithm(), -1);
    this.delegate = delegate;
  }

  /**
   * Mode 4 selects CFB with the given segment size (-1 for the full block size),
   * mode 1 plain ECB; any other mode is passed on to the underlying cipher.
   */
  @Override
  boolean configure(int mode, int cfbWordSize) {
    if ((mode == 4) || (mode == 1)) {
      this.mode = mode;
      delegate.configure(1, 0);
      cipherBlockSize = delegate.getBlockSize();
      if (mode == 4) {
        // CfbXX mode
        blockSize = (cfbWordSize == -1) ? cipherBlockSize : cfbWordSize;
        keystream = new byte[cipherBlockSize];
        shiftRegister = new byte[cipherBlockSize];
      } else { // ECB
        blockSize = cipherBlockSize;
      }
      return true;
    } else {
      this.mode = 0;
      boolean res = delegate.configure(mode, cfbWordSize);
      blockSize = delegate.getBlockSize();
      return res;
    }
  }

  @Override
  void init(int opmode, Key key, AlgorithmParameterSpec parSpec, SecureRandom r) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (mode == 4) {
      // the feedback always runs the underlying cipher in encrypt mode
      delegate.init(1, key, parSpec, r);
      iv = createIv(opmode, parSpec, r, cipherBlockSize);
      CryptoUtils.copyBlock(iv, 0, shiftRegister, 0, cipherBlockSize);
    } else {
      delegate.init(opmode, key, parSpec, r);
      iv = null;
    }
  }

  @Override
  byte[] getIV() {
    return (mode == 4) ? iv : delegate.getIV();
  }

  /**
   * Encrypts in CFB mode, feeding the produced ciphertext back into the
   * shift register.
   */
  @Override
  void encrypt(byte[] in, int off, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
    if (mode == 4) {
      while (len > 0) {
        delegate.encrypt(shiftRegister, 0, cipherBlockSize, keystream, 0);
        CryptoUtils.xorBlock(in, off, keystream, 0, out, outOff, blockSize);
        CryptoUtils.copyBlock(shiftRegister, blockSize, shiftRegister, 0, cipherBlockSize - blockSize);
        CryptoUtils.copyBlock(out, outOff, shiftRegister, cipherBlockSize - blockSize, blockSize);
        len -= blockSize;
        off += blockSize;
        outOff += blockSize;
      }
    } else {
      delegate.encrypt(in, off, len, out, outOff);
    }
  }

  /**
   * Decrypts in CFB mode, feeding the input ciphertext back into the
   * shift register.
   */
  @Override
  void decrypt(byte[] in, int off, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
    if (mode == 4) {
      while (len > 0) {
        delegate.encrypt(shiftRegister, 0, cipherBlockSize, keystream, 0);
        CryptoUtils.copyBlock(shiftRegister, blockSize, shiftRegister, 0, cipherBlockSize - blockSize);
        CryptoUtils.copyBlock(in, off, shiftRegister, cipherBlockSize - blockSize, blockSize);
        CryptoUtils.xorBlock(in,off, keystream, 0, out, outOff, blockSize);
        len -= blockSize;
        off += blockSize;
        outOff += blockSize;
      }
    } else {
      delegate.decrypt(in, off, len, out, outOff);
    }
  }

}
