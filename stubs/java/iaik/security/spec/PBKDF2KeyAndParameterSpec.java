// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.spec;

import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The input of PBKDF2 (RFC 8018, 5.2): the password and the PBKDF2-params
 * SEQUENCE { salt OCTET STRING, iterationCount INTEGER, keyLength INTEGER OPTIONAL,
 * prf AlgorithmIdentifier DEFAULT hmacWithSHA1 }.
 */
public class PBKDF2KeyAndParameterSpec implements AlgorithmParameterSpec, ASN1Type {

  /** Salt length and iteration count of new parameters. */
  private static final int SALT_LENGTH = 16;
  private static final int ITERATION_COUNT = 2048;

  private final SecureStringBuffer password;
  private byte[] salt;
  private int iterationCount;
  /** In bytes, -1 if not given. */
  private int derivedKeyLength = -1;
  /** Null for the default, hmacWithSHA1. */
  private AlgorithmID prf;

  /** New parameters: a random 16-byte salt and 2048 iterations. */
  public PBKDF2KeyAndParameterSpec(SecureStringBuffer password) {
    this.password = new SecureStringBuffer(password);
    this.salt = new byte[SALT_LENGTH];
    new SecureRandom().nextBytes(salt);
    this.iterationCount = ITERATION_COUNT;
  }

  /**
   * Parameters read from their encoding.
   *
   * @param derivedKeyLength the number of bytes to derive if the parameters do not say
   */
  public PBKDF2KeyAndParameterSpec(ASN1Object params, SecureStringBuffer password, int derivedKeyLength)
      throws CodingException {
    this.password = new SecureStringBuffer(password);
    decode(params);
    if (this.derivedKeyLength < 0) {
      this.derivedKeyLength = derivedKeyLength;
    }
  }

  public SecureStringBuffer getPassword() {
    return new SecureStringBuffer(password);
  }

  public byte[] getSalt() {
    return salt.clone();
  }

  public int getIterationCount() {
    return iterationCount;
  }

  /** @return the number of bytes to derive, -1 if not given */
  public int getDerivedKeyLength() {
    return derivedKeyLength;
  }

  /** @return the pseudo-random function, null for the default hmacWithSHA1 */
  public AlgorithmID getPrf() {
    return prf;
  }

  @Override
  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 2) {
      throw new CodingException("PBKDF2-params must be a SEQUENCE of at least two components");
    }
    ASN1Object saltChoice = obj.getComponentAt(0);
    if (!saltChoice.isA(ASN.OCTET_STRING)) {
      throw new CodingException("Only a specified salt (OCTET STRING) is supported");
    }
    salt = (byte[]) saltChoice.getValue();
    iterationCount = ((BigInteger) obj.getComponentAt(1).getValue()).intValue();
    for (int i = 2; i < obj.countComponents(); i++) {
      ASN1Object component = obj.getComponentAt(i);
      if (component.isA(ASN.INTEGER)) {
        derivedKeyLength = ((BigInteger) component.getValue()).intValue();
      } else {
        prf = new AlgorithmID(component);
      }
    }
  }

  @Override
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new OCTET_STRING(salt));
    seq.addComponent(new INTEGER(iterationCount));
    if (derivedKeyLength >= 0) {
      seq.addComponent(new INTEGER(derivedKeyLength));
    }
    if (prf != null) {
      seq.addComponent(prf.toASN1Object());
    }
    return seq;
  }
}
