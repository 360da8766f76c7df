// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs10;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.PublicKeyInfo;
import iaik.x509.SignatureSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

/**
 * A PKCS#10 certification request (RFC 2986, 4):
 * <pre>
 * CertificationRequest ::= SEQUENCE { certificationRequestInfo CertificationRequestInfo,
 *                                     signatureAlgorithm AlgorithmIdentifier, signature BIT STRING }
 * CertificationRequestInfo ::= SEQUENCE { version INTEGER, subject Name,
 *   subjectPKInfo SubjectPublicKeyInfo, attributes [0] IMPLICIT Attributes }
 * </pre>
 * The signature is checked over the CertificationRequestInfo bytes as received.
 */
public class CertificateRequest {

  private byte[] encoded;
  private byte[] infoEncoded;
  private int version;
  private Name subject;
  private PublicKey publicKey;
  private Attribute[] attributes = new Attribute[0];
  private AlgorithmID signatureAlgorithm;
  private byte[] signature;

  /** Reads a DER encoded request from the stream. */
  public CertificateRequest(InputStream is) throws IOException, PKCSParsingException {
    try {
      parse(DerCoder.encode(DerCoder.decode(is)));
    } catch (CodingException e) {
      throw new PKCSParsingException("Cannot decode certification request: " + e.getMessage());
    }
  }

  /** Parses a DER encoded request. */
  public CertificateRequest(byte[] der) throws PKCSParsingException {
    parse(der.clone());
  }

  private void parse(byte[] der) throws PKCSParsingException {
    try {
      ASN1Object req = DerCoder.decode(der);
      ASN1Object info = req.getComponentAt(0);
      version = ((BigInteger) info.getComponentAt(0).getValue()).intValue();
      subject = new Name(info.getComponentAt(1));
      publicKey = PublicKeyInfo.getPublicKey(info.getComponentAt(2));
      List<Attribute> list = new ArrayList<>();
      if (info.countComponents() > 3) {
        CON_SPEC attrs = (CON_SPEC) info.getComponentAt(3);
        attrs.forceImplicitlyTagged(ASN.SET);
        ASN1Object set = (ASN1Object) attrs.getValue();
        for (int i = 0; i < set.countComponents(); i++) {
          ASN1Object a = set.getComponentAt(i);
          ASN1Object values = a.getComponentAt(1);
          ASN1Object[] v = new ASN1Object[values.countComponents()];
          for (int j = 0; j < v.length; j++) {
            v[j] = values.getComponentAt(j);
          }
          list.add(new Attribute((ObjectID) a.getComponentAt(0), v));
        }
      }
      attributes = list.toArray(new Attribute[0]);
      signatureAlgorithm = new AlgorithmID(req.getComponentAt(1));
      signature = (byte[]) req.getComponentAt(2).getValue();
      infoEncoded = SignatureSupport.components(der).get(0);
      encoded = der;
    } catch (CodingException | InvalidKeyException | RuntimeException e) {
      throw new PKCSParsingException("Invalid certification request: " + e.getMessage());
    }
  }

  public int getVersion() {
    return version;
  }

  public Name getSubject() {
    return subject;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public AlgorithmID getSignatureAlgorithmID() {
    return signatureAlgorithm;
  }

  /** Returns all attributes of the request. */
  public Attribute[] getAttributes() {
    return attributes.clone();
  }

  /** Returns the attributes of the given type, or null if there is none. */
  public Attribute[] getAttributes(ObjectID type) {
    List<Attribute> list = new ArrayList<>();
    for (Attribute a : attributes) {
      if (type.equals(a.getType())) {
        list.add(a);
      }
    }
    return list.isEmpty() ? null : list.toArray(new Attribute[0]);
  }

  /**
   * Checks the signature of the request with the public key it carries.
   *
   * @return whether the signature is correct
   * @throws SignatureException if the signature cannot be checked
   */
  public boolean verify() throws SignatureException {
    try {
      return SignatureSupport.verify(signatureAlgorithm, infoEncoded, signature, publicKey, null);
    } catch (SignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new SignatureException("Cannot verify certification request: " + e);
    }
  }

  public byte[] toByteArray() {
    return encoded.clone();
  }

  /** Writes the DER encoding of the request to the stream. */
  public void writeTo(OutputStream os) throws IOException {
    os.write(encoded);
  }

  public String toString() {
    return "Certification request of " + subject + " (" + (publicKey == null ? "?" : publicKey.getAlgorithm())
        + " key, " + attributes.length + " attribute(s))";
  }
}
