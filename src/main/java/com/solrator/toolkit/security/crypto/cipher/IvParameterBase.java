package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.ByteArray;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * AlgorithmParameters of a cipher whose only parameter is an IV of fixed length, encoded as an
 * ASN.1 OCTET STRING (as in the CBC parameters of RFC 3370 and RFC 3565).
 */
public abstract class IvParameterBase extends AlgorithmParametersSpi {

  /**
   * Every IV that is set must have exactly this length.
   */
  private final int ivLength;
  private final String name;
  private byte[] iv;

  IvParameterBase(int ivLength, String name) {
    this.ivLength = ivLength;
    this.name = name;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof IvParameterSpec)) {
      throw new InvalidParameterSpecException("The " + this.name + " parameters take an " + IvParameterSpec.class.getName());
    }
    // The IV's length is checked and the IV copied in setIv.
    setIv(((IvParameterSpec) paramSpec).getIV());
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Object obj = DerCoder.decode(params);
      if (!obj.isA(ASN.OCTET_STRING)) {
        throw new IOException("The " + this.name + " parameters must be an OCTET STRING");
      }
      // A wrong length becomes an IOException, the only checked exception this overload may throw.
      setIv((byte[]) obj.getValue());
    } catch (CodingException e) {
      throw new IOException("DER decoding error: " + e.getMessage());
    } catch (InvalidParameterSpecException e) {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  protected void engineInit(byte[] params, String format) throws IOException {
    // The format is ignored; only DER is read.
    engineInit(params);
  }

  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
    if (paramSpec.isAssignableFrom(IvParameterSpec.class)) {
      return paramSpec.cast(new IvParameterSpec(this.iv));
    }
    throw new InvalidParameterSpecException("The " + this.name + " parameters can only be given as " + IvParameterSpec.class.getName());
  }

  @Override
  protected byte[] engineGetEncoded() {
    // The DER OCTET STRING of the IV. For example, a 16-byte IV encodes to 18 bytes: tag, length,
    // contents.
    return DerCoder.encode(new OCTET_STRING(this.iv));
  }

  @Override
  protected byte[] engineGetEncoded(String format) {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    // Before any init the IV is null, and "null" is printed.
    return this.name + " iv: " + (this.iv == null ? "null" : new ByteArray(this.iv).toHexString());
  }

  private void setIv(byte[] newIv) throws InvalidParameterSpecException {
    // A null IV or one of the wrong length is refused. The stored copy is unaffected by later
    // changes to the caller's array.
    if (newIv == null || newIv.length != this.ivLength) {
      throw new InvalidParameterSpecException("The " + this.name + " IV must be " + this.ivLength + " bytes long");
    }
    this.iv = newIv.clone();
  }
}
