// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman algorithm parameters (PKCS #3):
 * DHParameter ::= SEQUENCE { prime INTEGER, base INTEGER, privateValueLength INTEGER OPTIONAL }.
 */
public class DHParameters extends AlgorithmParametersSpi {

  private DHParameterSpec spec;

  /** Returns the DHParameter structure of the given parameters. */
  static ASN1Object toASN1Object(DHParameterSpec spec) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(spec.getP()));
    seq.addComponent(new INTEGER(spec.getG()));
    if (spec.getL() > 0) {
      seq.addComponent(new INTEGER(spec.getL()));
    }
    return seq;
  }

  /** Reads a DHParameter structure. */
  static DHParameterSpec fromASN1Object(ASN1Object obj) throws CodingException {
    BigInteger p = (BigInteger) obj.getComponentAt(0).getValue();
    BigInteger g = (BigInteger) obj.getComponentAt(1).getValue();
    if (obj.countComponents() > 2) {
      return new DHParameterSpec(p, g, ((BigInteger) obj.getComponentAt(2).getValue()).intValue());
    }
    return new DHParameterSpec(p, g);
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof DHParameterSpec)) {
      throw new InvalidParameterSpecException("DHParameterSpec required");
    }
    spec = (DHParameterSpec) paramSpec;
  }

  protected void engineInit(byte[] params) throws IOException {
    try {
      spec = fromASN1Object(DerCoder.decode(params));
    } catch (CodingException | RuntimeException e) {
      throw new IOException("Invalid DH parameters: " + e.getMessage());
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
      throws InvalidParameterSpecException {
    if (!paramSpec.isAssignableFrom(DHParameterSpec.class)) {
      throw new InvalidParameterSpecException("Can not convert to class " + paramSpec.getName());
    }
    return spec;
  }

  protected byte[] engineGetEncoded() throws IOException {
    return DerCoder.encode(toASN1Object(spec));
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return spec == null ? "" : "p: " + spec.getP().toString(16) + "\ng: " + spec.getG().toString(16)
        + (spec.getL() > 0 ? "\nl: " + spec.getL() : "");
  }
}
