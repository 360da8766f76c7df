// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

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
 * AlgorithmParameters holding an IV, encoded as an ASN.1 OCTET STRING (the CBC parameters of
 * RFC 3370 and RFC 3565).
 */
public class IvParameters extends AlgorithmParametersSpi {

  /** The IV; subclasses read and set it. */
  protected byte[] iv;

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof IvParameterSpec)) {
      throw new InvalidParameterSpecException("Parameter must be IvParameterSpec");
    }
    iv = ((IvParameterSpec) paramSpec).getIV();
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Object obj = DerCoder.decode(params);
      if (!obj.isA(ASN.OCTET_STRING)) {
        throw new IOException("IV parameters must be an OCTET STRING");
      }
      iv = (byte[]) obj.getValue();
    } catch (CodingException e) {
      throw new IOException("DER decoding error: " + e.getMessage());
    }
  }

  @Override
  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
      throws InvalidParameterSpecException {
    if (paramSpec.isAssignableFrom(IvParameterSpec.class)) {
      return paramSpec.cast(new IvParameterSpec(iv));
    }
    throw new InvalidParameterSpecException("Can't convert to " + paramSpec.getName());
  }

  @Override
  protected byte[] engineGetEncoded() {
    return DerCoder.encode(new OCTET_STRING(iv));
  }

  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return "iv: " + (iv == null ? "null" : org.bouncycastle.util.encoders.Hex.toHexString(iv));
  }
}
