// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.attr;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.InternalErrorException;
import iaik.x509.SignatureSupport;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;

/**
 * An attribute certificate (RFC 5755, 4.1):
 * <pre>
 * AttributeCertificate ::= SEQUENCE { acinfo AttributeCertificateInfo,
 *   signatureAlgorithm AlgorithmIdentifier, signatureValue BIT STRING }
 * AttributeCertificateInfo ::= SEQUENCE { version AttCertVersion (v2), holder Holder, issuer AttCertIssuer,
 *   signature AlgorithmIdentifier, serialNumber CertificateSerialNumber,
 *   attrCertValidityPeriod AttCertValidityPeriod, attributes SEQUENCE OF Attribute,
 *   issuerUniqueID UniqueIdentifier OPTIONAL, extensions Extensions OPTIONAL }
 * </pre>
 * Version 1 certificates, without the version field, are read as well.
 */
public class AttributeCertificate extends java.security.cert.Certificate {

  private static final long serialVersionUID = 1L;

  private byte[] encoded;
  private byte[] infoEncoded;
  private int version;
  private ASN1Object holder;
  private AttCertIssuer issuer;
  private BigInteger serialNumber;
  private Date notBefore;
  private Date notAfter;
  private Attribute[] attributes = new Attribute[0];
  private X509Extensions extensions;
  private AlgorithmID signatureAlgorithm;
  private byte[] signature;

  public AttributeCertificate() {
    super("AttributeCertificate");
  }

  /** Parses a DER encoded attribute certificate. */
  public AttributeCertificate(byte[] der) throws CertificateException {
    this();
    try {
      decode(DerCoder.decode(der));
    } catch (CodingException | RuntimeException e) {
      throw new CertificateException("Cannot parse attribute certificate: " + e.getMessage(), e);
    }
  }

  /** Reads one DER encoded attribute certificate from the stream. */
  public AttributeCertificate(InputStream is) throws IOException, CertificateException {
    this();
    try {
      decode(DerCoder.decode(is));
    } catch (CodingException | RuntimeException e) {
      throw new CertificateException("Cannot parse attribute certificate: " + e.getMessage(), e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    ASN1Object info = obj.getComponentAt(0);
    int i = 0;
    version = 1;
    if (info.getComponentAt(0).isA(ASN.INTEGER)) {
      version = ((BigInteger) info.getComponentAt(i++).getValue()).intValue() + 1;
    }
    holder = info.getComponentAt(i++);
    ASN1Object iss = info.getComponentAt(i++);
    if (iss.isA(ASN.CON_SPEC) && iss.getAsnType().getTag() == 0) {
      ((CON_SPEC) iss).forceImplicitlyTagged(ASN.SEQUENCE);
      issuer = new V2Form((ASN1Object) iss.getValue());
    } else {
      issuer = new V1Form(iss);
    }
    i++; // signature: the same as signatureAlgorithm below
    serialNumber = (BigInteger) info.getComponentAt(i++).getValue();
    ASN1Object validity = info.getComponentAt(i++);
    notBefore = new ChoiceOfTime(validity.getComponentAt(0)).getDate();
    notAfter = new ChoiceOfTime(validity.getComponentAt(1)).getDate();
    ASN1Object attrs = info.getComponentAt(i++);
    attributes = new Attribute[attrs.countComponents()];
    for (int j = 0; j < attributes.length; j++) {
      ASN1Object a = attrs.getComponentAt(j);
      ASN1Object values = a.getComponentAt(1);
      ASN1Object[] v = new ASN1Object[values.countComponents()];
      for (int k = 0; k < v.length; k++) {
        v[k] = values.getComponentAt(k);
      }
      attributes[j] = new Attribute((ObjectID) a.getComponentAt(0), v);
    }
    extensions = null;
    for (; i < info.countComponents(); i++) {
      if (info.getComponentAt(i).isA(ASN.SEQUENCE)) {
        try {
          extensions = new X509Extensions(info.getComponentAt(i));
        } catch (X509ExtensionException e) {
          throw new CodingException(e.getMessage());
        }
      }
    }
    signatureAlgorithm = new AlgorithmID(obj.getComponentAt(1));
    signature = (byte[]) obj.getComponentAt(2).getValue();
    encoded = DerCoder.encode(obj);
    try {
      infoEncoded = SignatureSupport.components(encoded).get(0);
    } catch (RuntimeException e) {
      infoEncoded = DerCoder.encode(info);
    }
  }

  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(encoded);
    } catch (CodingException e) {
      throw new InternalErrorException("Cannot decode own encoding: " + e.getMessage());
    }
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return encoded.clone();
  }

  public int getVersion() {
    return version;
  }

  /** Returns the Holder structure as found. */
  public ASN1Object getHolder() {
    return holder;
  }

  public AttCertIssuer getIssuer() {
    return issuer;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public Date getNotBeforeTime() {
    return notBefore;
  }

  public Date getNotAfterTime() {
    return notAfter;
  }

  public Attribute[] getAttributes() {
    return attributes.clone();
  }

  /** Returns the extension with the given OID, or null. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions == null ? null : extensions.getExtension(oid);
  }

  /** An attribute certificate carries no public key. */
  public PublicKey getPublicKey() {
    return null;
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(key, (String) null);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    if (!SignatureSupport.verify(signatureAlgorithm, infoEncoded, signature, key, sigProvider)) {
      throw new SignatureException("Attribute certificate signature does not verify");
    }
  }

  public String toString() {
    return "Attribute certificate " + serialNumber + " of " + issuer + ", valid " + notBefore
        + " to " + notAfter + ", " + attributes.length + " attribute(s)";
  }
}
