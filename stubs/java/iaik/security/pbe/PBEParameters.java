// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.pbe;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * AlgorithmParameters of password-based encryption (PKCS#5 / RFC 8018, A.3, and PKCS#12):
 * PBEParameter ::= SEQUENCE { salt OCTET STRING, iterationCount INTEGER }.
 */
public class PBEParameters extends AlgorithmParametersSpi {

  private byte[] salt;
  private int iterationCount;

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof PBEParameterSpec)) {
      throw new InvalidParameterSpecException("Parameter must be PBEParameterSpec");
    }
    salt = ((PBEParameterSpec) paramSpec).getSalt();
    iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Object seq = DerCoder.decode(params);
      if (!seq.isA(ASN.SEQUENCE) || seq.countComponents() != 2
          || !seq.getComponentAt(0).isA(ASN.OCTET_STRING) || !seq.getComponentAt(1).isA(ASN.INTEGER)) {
        throw new IOException("PBEParameter must be a SEQUENCE of an OCTET STRING and an INTEGER");
      }
      salt = (byte[]) seq.getComponentAt(0).getValue();
      iterationCount = ((BigInteger) seq.getComponentAt(1).getValue()).intValue();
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
    if (paramSpec.isAssignableFrom(PBEParameterSpec.class)) {
      return paramSpec.cast(new PBEParameterSpec(salt, iterationCount));
    }
    throw new InvalidParameterSpecException("Can't convert to " + paramSpec.getName());
  }

  @Override
  protected byte[] engineGetEncoded() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new OCTET_STRING(salt));
    seq.addComponent(new INTEGER(iterationCount));
    return DerCoder.encode(seq);
  }

  @Override
  protected byte[] engineGetEncoded(String format) {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return "salt: " + (salt == null ? "null" : org.bouncycastle.util.encoders.Hex.toHexString(salt))
        + ", iteration count: " + iterationCount;
  }
}
