/*
 * Runs another cipher engine in output feedback (OFB) mode, or passes calls through to it
 * unchanged. configure must come before init, because it sets mode, cipherBlockSize and blockSize
 * and allocates the keystream and shift-register buffers that init and the crypt loops use. In
 * mode 3, init fills the shift register with the IV. Each pass then encrypts the register with the
 * delegate, xors blockSize bytes of the result into the data and shifts those keystream bytes back
 * into the register. Encryption and decryption are the same operation.
 */
package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class OfbMode extends CipherEngine {

  private byte[] keystream;
  private byte[] shiftRegister;
  private CipherEngine delegate;
  private int cipherBlockSize;

  /**
   * The -1 block size is a placeholder: configure always assigns blockSize, either from the
   * segment size or from the delegate.
   */
  OfbMode(CipherEngine delegate) {
    super(delegate.getAlgorithm(), -1);
    this.delegate = delegate;
  }

  /**
   * Mode 3 selects OFB with the given segment size (-1 for the full block size),
   * mode 1 plain ECB; any other mode is passed on to the underlying cipher.
   */
  @Override
  boolean configure(int mode, int ofbWordSize) {
    if ((mode == 3) || (mode == 1)) {
      this.mode = mode;
      // The delegate is set to mode 1, so its encrypt transforms the whole shift register as one
      // block with no chaining of its own.
      delegate.configure(1, 0);
      cipherBlockSize = delegate.getBlockSize();
      if (mode == 3) {
        // For example, an 8-byte cipher with segment size 1 gives blockSize 1, so each pass
        // consumes one data byte but still encrypts a full 8-byte register.
        blockSize = ofbWordSize == -1 ? cipherBlockSize : ofbWordSize;
        keystream = new byte[cipherBlockSize];
        shiftRegister = new byte[cipherBlockSize];
      } else { // ECB
        blockSize = cipherBlockSize;
      }
      return true;
    } else {
      this.mode = 0;
      boolean res = delegate.configure(mode, ofbWordSize);
      blockSize = delegate.getBlockSize();
      return res;
    }
  }

  @Override
  void init(int opmode, Key key, AlgorithmParameterSpec parSpec, SecureRandom r) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (mode == 3) {
      // the feedback always runs the underlying cipher in encrypt mode
      delegate.init(1, key, parSpec, r);
      // The IV spans the full cipher block, not the segment size, so the first keystream block is
      // the encryption of the IV.
      iv = createIv(opmode, parSpec, r, cipherBlockSize);
      CryptoUtils.copyBlock(iv, 0, shiftRegister, 0, cipherBlockSize);
    } else {
      delegate.init(opmode, key, parSpec, r);
      iv = null;
    }
  }

  @Override
  byte[] getIV() {
    // In OFB mode the IV is held here; in the other modes the delegate owns it.
    return (mode == 3) ? iv : delegate.getIV();
  }

  /**
   * Encrypts in OFB mode, feeding the keystream back into the shift register.
   */
  @Override
  void encrypt(byte[] in, int inputOffset, int inputLength, byte[] out, int outputOffset) throws IllegalBlockSizeException {
    if (mode == 3) {
      while (inputLength > 0) {
        delegate.encrypt(shiftRegister, 0, cipherBlockSize, keystream, 0);
        CryptoUtils.xorBlock(in, inputOffset, keystream, 0, out, outputOffset, blockSize);
        // Shift the register left by one segment: with 8 and 1, bytes 1..7 move to 0..6, and the
        // new keystream byte fills position 7.
        CryptoUtils.copyBlock(shiftRegister, blockSize, shiftRegister, 0, cipherBlockSize - blockSize);
        CryptoUtils.copyBlock(keystream, 0, shiftRegister, cipherBlockSize - blockSize, blockSize);
        inputLength -= blockSize;
        inputOffset += blockSize;
        outputOffset += blockSize;
      }
    } else {
      delegate.encrypt(in, inputOffset, inputLength, out, outputOffset);
    }
  }

  /**
   * Decrypts in OFB mode; the same operation as {@link #encrypt(byte[], int, int, byte[], int)}.
   */
  @Override
  void decrypt(byte[] in, int inputOffset, int inputLength, byte[] out, int outputOffset) throws IllegalBlockSizeException {
    // The register evolves exactly as in encrypt, independent of the data, so the same key and IV
    // reproduce the same keystream.
    if (mode == 3) {
      while (inputLength > 0) {
        delegate.encrypt(shiftRegister, 0, cipherBlockSize, keystream, 0);
        CryptoUtils.xorBlock(in, inputOffset, keystream, 0, out, outputOffset, blockSize);
        CryptoUtils.copyBlock(shiftRegister, blockSize, shiftRegister, 0, cipherBlockSize - blockSize);
        CryptoUtils.copyBlock(keystream, 0, shiftRegister, cipherBlockSize - blockSize, blockSize);
        inputLength -= blockSize;
        inputOffset += blockSize;
        outputOffset += blockSize;
      }
    } else {
      delegate.decrypt(in, inputOffset, inputLength, out, outputOffset);
    }
  }

}
