package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class PcbcMode extends CipherEngine {

  private byte[] workBlock;
  private byte[] chainBlock;
  private CipherEngine delegate;

  PcbcMode(CipherEngine delegate) {
    super(delegate.getAlgorithm(), delegate.getBlockSize());
    this.delegate = delegate;
    workBlock = new byte[blockSize];
    chainBlock = new byte[blockSize];
  }

  @Override
  boolean configure(int mode, int wordSize) {
    // 5 = PCBC, 1 = ECB
    if ((mode == 5) || (mode == 1)) {
      this.mode = mode;
      delegate.configure(1, 0);
      return true;
    } else {
      this.mode = 0;
      return delegate.configure(mode, wordSize);
    }
  }

  @Override
  void init(int opmode, Key key, AlgorithmParameterSpec parSpec, SecureRandom r) throws InvalidKeyException, InvalidAlgorithmParameterException {
    delegate.init(opmode, key, parSpec, r);
    if (mode == 5) {
      iv = createIv(opmode, parSpec, r, blockSize);
      CryptoUtils.copyBlock(iv, 0, chainBlock, 0, blockSize);
    } else {
      iv = null;
    }
  }

  @Override
  byte[] getIV() {
    return (mode == 5) ? iv : delegate.getIV();
  }

  /**
   * Encrypts in PCBC mode: each plaintext block is xored with the chain block
   * before encryption, and the next chain block is plaintext xor ciphertext.
   */
  @Override
  void encrypt(byte[] in, int inputOffset, int inputLength, byte[] out, int outputOffset) throws IllegalBlockSizeException {
    if (mode == 5) {
      // xor the input with the chain block, keep the input as the next chain block and encrypt
      CryptoUtils.xorBlock(in, inputOffset, chainBlock, 0, workBlock, 0, inputLength);
      CryptoUtils.copyBlock(in, inputOffset, chainBlock, 0, inputLength);
      delegate.encrypt(workBlock, 0, inputLength, out, outputOffset);

      // the next chain block is output xor input
      CryptoUtils.xorBlock(chainBlock, 0, out, outputOffset, chainBlock, 0, inputLength);
    } else {
      delegate.encrypt(in, inputOffset, inputLength, out, outputOffset);
    }
  }

  /**
   * Decrypts in PCBC mode, the inverse of {@link #encrypt(byte[], int, int, byte[], int)}.
   */
  @Override
  void decrypt(byte[] in, int inputOffset, int inputLength, byte[] out, int outputOffset) throws IllegalBlockSizeException {
    if (mode == 5) {
      // decrypt and xor the result with the chain block
      delegate.decrypt(in, inputOffset, inputLength, workBlock, 0);
      CryptoUtils.xorBlock(workBlock, 0, chainBlock, 0, workBlock, 0, inputLength);

      // the next chain block is input xor output, read before the output may overwrite the input
      CryptoUtils.xorBlock(in, inputOffset, workBlock, 0, chainBlock, 0, inputLength);
      CryptoUtils.copyBlock(workBlock, 0, out, outputOffset, inputLength);
    } else {
      delegate.decrypt(in, inputOffset, inputLength, out, outputOffset);
    }
  }

}
