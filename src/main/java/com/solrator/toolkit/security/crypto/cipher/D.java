package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;

import iaik.security.cipher.CAST128ParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * CAST-128 (RFC 2144) for software keys, the implementation Cast128Cipher names; 8-byte blocks and
 * keys of 40 to 128 bits in steps of 8 (12 rounds up to 80 bits, 16 above). The block function is
 * Bouncy Castle's, since the JDK has no CAST-128.
 */
final class D extends BlockCipher
{
  /**
   * One engine per instance. generateSubKeys sets its key and direction before any block is
   * processed.
   */
  private final CAST5Engine cast = new CAST5Engine();
  private int keyBits;

  D()
  {
    super(8, "CAST128");
  }

  @Override
  int checkKeySize(byte[] key) throws InvalidKeyException
  {
    // Bits are counted in whole bytes, so any length from 5 to 16 bytes passes. For example, 10
    // bytes give 80 bits.
    int l = key == null ? 0 : key.length << 3;
    if (l < 40 || l > 128)
      throw new InvalidKeyException("Invalid CAST128 key size; supported key sizes - 40 to 128 bits, found - " + l + " bits");
    return l;
  }

  @Override
  AlgorithmParameterSpec toIvSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    // A plain IV spec and a CAST128 spec both reduce to their IV here. The key length inside a
    // CAST128 spec is not used.
    if (params instanceof IvParameterSpec)
      return createParameterSpec(((IvParameterSpec) params).getIV());
    if (params instanceof CAST128ParameterSpec)
      return createParameterSpec(((CAST128ParameterSpec) params).getIV());
    throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed: [" + CAST128ParameterSpec.class.getName() + ", " + IvParameterSpec.class.getName() + "]");
  }

  @Override
  AlgorithmParameterSpec decodeParameterSpec(AlgorithmParameters params) throws InvalidAlgorithmParameterException
  {
    try
    {
      // Parameters that cannot be read as CAST128 fall back to the base class decoding.
      return params.getParameterSpec(CAST128ParameterSpec.class);
    } catch (InvalidParameterSpecException e)
    {
      return super.decodeParameterSpec(params);
    }
  }

  /** The CAST128 parameters carry the key length besides the IV. */
  @Override
  AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameterSpec spec = getCipherState().getParameterSpec();
    if (spec == null)
      return null;
    try
    {
      AlgorithmParameters params = AlgorithmParameters.getInstance("CAST128", "Entrust");
      // The stored spec is read as an IvParameterSpec for its IV. It is joined with keyBits from
      // the last generateSubKeys.
      params.init(new CAST128ParameterSpec(this.keyBits, ((IvParameterSpec) spec).getIV()));
      return params;
    } catch (InvalidParameterSpecException e)
    {
      throw new EntrustLogicError(e);
    } catch (NoSuchAlgorithmException e)
    {
      throw new EntrustProviderTamperedException("AlgorithmParameters", e);
    } catch (NoSuchProviderException e)
    {
      throw new EntrustProviderMissingException();
    }
  }

  @Override
  void generateSubKeys(boolean encrypt, byte[] key)
  {
    // Kept for engineGetParameters. For example, a 16-byte key gives 128.
    this.keyBits = key.length << 3;
    this.cast.init(encrypt, new KeyParameter(key));
  }

  @Override
  void cryptBlock(byte[] in, int inOffset, byte[] out, int outOffset)
  {
    this.cast.processBlock(in, inOffset, out, outOffset);
  }

  @Override
  void processBlock(byte[] in, int inOffset, byte[] out, int outOffset)
  {
    cryptBlock(in, inOffset, out, outOffset);
  }
}
