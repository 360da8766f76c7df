// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;
import iaik.utils.InternalErrorException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * An X.509 certificate (RFC 5280, 4.1):
 * <pre>
 * Certificate ::= SEQUENCE { tbsCertificate TBSCertificate, signatureAlgorithm AlgorithmIdentifier,
 *                            signatureValue BIT STRING }
 * TBSCertificate ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, serialNumber INTEGER,
 *   signature AlgorithmIdentifier, issuer Name, validity Validity, subject Name,
 *   subjectPublicKeyInfo SubjectPublicKeyInfo, issuerUniqueID [1] IMPLICIT UniqueIdentifier OPTIONAL,
 *   subjectUniqueID [2] IMPLICIT UniqueIdentifier OPTIONAL, extensions [3] EXPLICIT Extensions OPTIONAL }
 * </pre>
 * A parsed certificate keeps the encoding it was read from, so its signature is checked over the
 * bytes as received; changing a field (issuer, extensions) makes the TBSCertificate be built anew.
 */
public class X509Certificate extends java.security.cert.X509Certificate implements ASN1Type {

  private static final long serialVersionUID = 1L;

  /** The whole encoding; null once a field was changed. */
  private byte[] encoded;
  /** The TBSCertificate encoding; null once a field was changed. */
  private byte[] tbsEncoded;

  private int version = 1;
  private BigInteger serialNumber;
  private ASN1Object innerSignature;
  private Name issuer;
  private ASN1Object validity;
  private Date notBefore;
  private Date notAfter;
  private Name subject;
  private ASN1Object subjectPublicKeyInfo;
  private transient PublicKey publicKey;
  private CON_SPEC issuerUniqueID;
  private CON_SPEC subjectUniqueID;
  private X509Extensions extensions;
  private AlgorithmID signatureAlgorithm;
  private byte[] signature;

  /** Creates an empty certificate, to be filled by {@link #decode(ASN1Object)}. */
  public X509Certificate() {
  }

  /** Parses a DER encoded certificate. */
  public X509Certificate(byte[] der) throws CertificateException {
    try {
      encoded = der.clone();
      parse(DerCoder.decode(der));
    } catch (CodingException | RuntimeException e) {
      throw new CertificateException("Cannot parse certificate: " + e.getMessage(), e);
    }
  }

  /** Reads one DER encoded certificate from the stream. */
  public X509Certificate(InputStream is) throws IOException, CertificateException {
    try {
      decode(DerCoder.decode(is));
    } catch (CodingException | RuntimeException e) {
      throw new CertificateException("Cannot parse certificate: " + e.getMessage(), e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    encoded = DerCoder.encode(obj);
    try {
      parse(obj);
    } catch (RuntimeException e) {
      throw new CodingException("Cannot parse certificate: " + e);
    }
  }

  private void parse(ASN1Object obj) throws CodingException {
    ASN1Object tbs = obj.getComponentAt(0);
    int i = 0;
    ASN1Object c = tbs.getComponentAt(0);
    version = 1;
    if (c.isA(ASN.CON_SPEC) && c.getAsnType().getTag() == 0) {
      version = ((BigInteger) ((ASN1Object) c.getValue()).getValue()).intValue() + 1;
      i++;
    }
    serialNumber = (BigInteger) tbs.getComponentAt(i++).getValue();
    innerSignature = tbs.getComponentAt(i++);
    issuer = new Name(tbs.getComponentAt(i++));
    validity = tbs.getComponentAt(i++);
    notBefore = new ChoiceOfTime(validity.getComponentAt(0)).getDate();
    notAfter = new ChoiceOfTime(validity.getComponentAt(1)).getDate();
    subject = new Name(tbs.getComponentAt(i++));
    subjectPublicKeyInfo = tbs.getComponentAt(i++);
    publicKey = null;
    issuerUniqueID = null;
    subjectUniqueID = null;
    extensions = null;
    for (; i < tbs.countComponents(); i++) {
      c = tbs.getComponentAt(i);
      switch (c.getAsnType().getTag()) {
        case 1:
          issuerUniqueID = (CON_SPEC) c;
          break;
        case 2:
          subjectUniqueID = (CON_SPEC) c;
          break;
        case 3:
          try {
            extensions = new X509Extensions((ASN1Object) c.getValue());
          } catch (X509ExtensionException e) {
            throw new CodingException(e.getMessage());
          }
          break;
        default:
          throw new CodingException("Unknown TBSCertificate field [" + c.getAsnType().getTag() + "]");
      }
    }
    signatureAlgorithm = new AlgorithmID(obj.getComponentAt(1));
    signature = (byte[]) obj.getComponentAt(2).getValue();
    try {
      tbsEncoded = SignatureSupport.components(encoded).get(0);
    } catch (RuntimeException e) {
      tbsEncoded = DerCoder.encode(tbs);
    }
  }

  /** Marks the encodings as out of date after a field was changed. */
  private void changed() {
    encoded = null;
    tbsEncoded = null;
  }

  private ASN1Object buildTBS() {
    SEQUENCE tbs = new SEQUENCE();
    if (version > 1) {
      tbs.addComponent(new CON_SPEC(0, new INTEGER(version - 1)));
    }
    tbs.addComponent(new INTEGER(serialNumber));
    tbs.addComponent(innerSignature);
    tbs.addComponent(issuer.toASN1Object());
    tbs.addComponent(validity);
    tbs.addComponent(subject.toASN1Object());
    tbs.addComponent(subjectPublicKeyInfo);
    if (issuerUniqueID != null) {
      tbs.addComponent(issuerUniqueID);
    }
    if (subjectUniqueID != null) {
      tbs.addComponent(subjectUniqueID);
    }
    if (extensions != null && extensions.hasExtensions()) {
      try {
        tbs.addComponent(new CON_SPEC(3, extensions.toASN1Object()));
      } catch (X509ExtensionException e) {
        throw new InternalErrorException("Cannot encode extensions: " + e.getMessage());
      }
    }
    return tbs;
  }

  /** Returns this certificate as ASN.1 structure. */
  public ASN1Object toASN1Object() {
    if (encoded != null) {
      try {
        return DerCoder.decode(encoded);
      } catch (CodingException e) {
        // fall through and build it
      }
    }
    SEQUENCE cert = new SEQUENCE();
    try {
      cert.addComponent(DerCoder.decode(getTBSCertificate()));
    } catch (CodingException | CertificateEncodingException e) {
      throw new InternalErrorException("Cannot encode certificate: " + e.getMessage());
    }
    cert.addComponent(signatureAlgorithm.toASN1Object());
    cert.addComponent(new BIT_STRING(signature));
    return cert;
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    if (encoded == null) {
      encoded = DerCoder.encode(toASN1Object());
    }
    return encoded.clone();
  }

  /** Returns the DER encoding of this certificate. */
  public byte[] toByteArray() {
    try {
      return getEncoded();
    } catch (CertificateEncodingException e) {
      throw new InternalErrorException(e.getMessage());
    }
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    if (tbsEncoded == null) {
      tbsEncoded = DerCoder.encode(buildTBS());
    }
    return tbsEncoded.clone();
  }

  /**
   * Returns the TBSCertificate encoding; if rebuild is set it is built anew from the fields
   * rather than taken as received.
   */
  public byte[] getTBSCertificate(boolean rebuild) throws CertificateEncodingException {
    if (rebuild) {
      tbsEncoded = null;
    }
    return getTBSCertificate();
  }

  // ---------------------------------------------------------------- fields

  public int getVersion() {
    return version;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public Name getIssuerDN() {
    return issuer;
  }

  /** Sets the issuer name; the certificate has to be signed again afterwards. */
  public void setIssuerDN(Name issuer) {
    this.issuer = issuer;
    changed();
  }

  public Name getSubjectDN() {
    return subject;
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public Date getNotAfter() {
    return notAfter;
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    checkValidity(new Date());
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    if (date.before(notBefore)) {
      throw new CertificateNotYetValidException("Certificate not valid before " + notBefore);
    }
    if (date.after(notAfter)) {
      throw new CertificateExpiredException("Certificate expired on " + notAfter);
    }
  }

  public PublicKey getPublicKey() {
    if (publicKey == null && subjectPublicKeyInfo != null) {
      try {
        publicKey = PublicKeyInfo.getPublicKey(subjectPublicKeyInfo);
      } catch (InvalidKeyException e) {
        return null;
      }
    }
    return publicKey;
  }

  public byte[] getSignature() {
    return signature == null ? null : signature.clone();
  }

  /** Returns the signature algorithm of this certificate. */
  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public String getSigAlgName() {
    return SignatureSupport.jcaName(getSigAlgOID());
  }

  public String getSigAlgOID() {
    return signatureAlgorithm.getAlgorithm().getID();
  }

  public byte[] getSigAlgParams() {
    ASN1Object p = signatureAlgorithm.getParameter();
    return p == null ? null : DerCoder.encode(p);
  }

  public boolean[] getIssuerUniqueID() {
    return uniqueID(issuerUniqueID);
  }

  public boolean[] getSubjectUniqueID() {
    return uniqueID(subjectUniqueID);
  }

  private static boolean[] uniqueID(CON_SPEC id) {
    if (id == null) {
      return null;
    }
    try {
      id.forceImplicitlyTagged(ASN.BIT_STRING);
      String bits = ((BIT_STRING) id.getValue()).getBinaryString();
      boolean[] b = new boolean[bits.length()];
      for (int i = 0; i < b.length; i++) {
        b[i] = bits.charAt(i) == '1';
      }
      return b;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Returns the hash of the encoding of this certificate made with the given digest algorithm. */
  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm).digest(toByteArray());
  }

  /** Returns the SHA-1 hash of the encoding of this certificate. */
  public byte[] getFingerprint() {
    try {
      return getFingerprint("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new InternalErrorException(e.getMessage());
    }
  }

  // ---------------------------------------------------------------- signature

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(key, (String) null);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    if (!SignatureSupport.verify(signatureAlgorithm, getTBSCertificate(), signature, key, sigProvider)) {
      throw new SignatureException("Certificate signature does not verify");
    }
  }

  /** Verifies the signature of this certificate with its own public key (a self-signed one). */
  public void verify() throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(getPublicKey());
  }

  /** Whether issuer and subject name are the same. */
  public boolean isSelfIssued() {
    return issuer != null && issuer.equals(subject);
  }

  /** Whether this certificate is self-issued and its signature verifies with its own key. */
  public boolean isSelfSigned() {
    if (!isSelfIssued()) {
      return false;
    }
    try {
      verify();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Whether issuerCert may have issued cert: the issuer name of cert is the subject of
   * issuerCert, and the key identifiers agree where both certificates carry one.
   */
  public static boolean isIssuer(X509Certificate issuerCert, X509Certificate cert) {
    if (!cert.getIssuerDN().equals(issuerCert.getSubjectDN())) {
      return false;
    }
    try {
      AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid);
      SubjectKeyIdentifier ski = (SubjectKeyIdentifier) issuerCert.getExtension(SubjectKeyIdentifier.oid);
      if (aki != null && ski != null && aki.getKeyIdentifier() != null) {
        return Arrays.equals(aki.getKeyIdentifier(), ski.get());
      }
    } catch (X509ExtensionInitException e) {
      return false;
    }
    return true;
  }

  /**
   * Whether cert is a CA certificate that may issue certificates: a v3 certificate needs the
   * BasicConstraints cA flag and, if it has a KeyUsage, the keyCertSign bit; a v1 or v2
   * certificate (which cannot say) counts as one only if v1AsCA is set.
   */
  public static boolean isCertIssuingCaCert(X509Certificate cert, boolean v1AsCA) {
    if (cert.getVersion() < 3) {
      return v1AsCA;
    }
    try {
      BasicConstraints bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
      if (bc == null || !bc.ca()) {
        return false;
      }
      KeyUsage ku = (KeyUsage) cert.getExtension(KeyUsage.oid);
      return ku == null || ku.isSet(KeyUsage.keyCertSign);
    } catch (X509ExtensionInitException e) {
      return false;
    }
  }

  // ---------------------------------------------------------------- extensions

  /**
   * Returns the extension with the given OID, or null if this certificate has none.
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions == null ? null : extensions.getExtension(oid);
  }

  /** Adds (or replaces) an extension; the certificate has to be signed again afterwards. */
  public void addExtension(V3Extension extension) throws X509ExtensionException {
    if (extensions == null) {
      extensions = new X509Extensions();
    }
    extensions.addExtension(extension);
    if (version < 3) {
      version = 3;
    }
    changed();
  }

  /** Removes the extension with the given OID; returns whether it was present. */
  public boolean removeExtension(ObjectID oid) {
    boolean found = extensions != null && extensions.removeExtension(oid);
    if (found) {
      changed();
    }
    return found;
  }

  public boolean hasExtensions() {
    return extensions != null && extensions.hasExtensions();
  }

  public KeyUsage getKeyUsageExtension() {
    try {
      return (KeyUsage) getExtension(KeyUsage.oid);
    } catch (X509ExtensionInitException e) {
      return null;
    }
  }

  public boolean[] getKeyUsage() {
    KeyUsage ku = getKeyUsageExtension();
    if (ku == null) {
      return null;
    }
    boolean[] b = ku.getBooleanArray();
    return b.length >= 9 ? b : Arrays.copyOf(b, 9);
  }

  public int getBasicConstraints() {
    try {
      BasicConstraints bc = (BasicConstraints) getExtension(BasicConstraints.oid);
      if (bc == null || !bc.ca()) {
        return -1;
      }
      int len = bc.getPathLenConstraint();
      return len < 0 ? Integer.MAX_VALUE : len;
    } catch (X509ExtensionInitException e) {
      return -1;
    }
  }

  public List<String> getExtendedKeyUsage() throws java.security.cert.CertificateParsingException {
    try {
      ExtendedKeyUsage eku = (ExtendedKeyUsage) getExtension(ExtendedKeyUsage.oid);
      if (eku == null) {
        return null;
      }
      List<String> list = new ArrayList<>();
      for (ObjectID id : eku.getKeyPurposeIDs()) {
        list.add(id.getID());
      }
      return list;
    } catch (X509ExtensionInitException e) {
      throw new java.security.cert.CertificateParsingException(e.getMessage());
    }
  }

  public boolean hasUnsupportedCriticalExtension() {
    return extensions != null && extensions.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return extensions == null ? null : extensions.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return extensions == null ? null : extensions.getNonCriticalExtensionOIDs();
  }

  /** Returns the DER encoded OCTET STRING that holds the extension value (the JDK's form). */
  public byte[] getExtensionValue(String oid) {
    if (extensions == null) {
      return null;
    }
    byte[] v = extensions.getRawValue(new ObjectID(oid));
    return v == null ? null : DerCoder.encode(new iaik.asn1.OCTET_STRING(v));
  }

  // ---------------------------------------------------------------- Object

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof java.security.cert.Certificate)) {
      return false;
    }
    try {
      return Arrays.equals(getEncoded(), ((java.security.cert.Certificate) obj).getEncoded());
    } catch (CertificateEncodingException e) {
      return false;
    }
  }

  public int hashCode() {
    return Arrays.hashCode(toByteArray());
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Version: ").append(version).append('\n');
    sb.append("Serial number: ").append(serialNumber).append('\n');
    sb.append("Signature algorithm: ").append(getSigAlgName()).append('\n');
    sb.append("Issuer: ").append(issuer).append('\n');
    sb.append("Valid not before: ").append(notBefore).append('\n');
    sb.append("      not after: ").append(notAfter).append('\n');
    sb.append("Subject: ").append(subject).append('\n');
    PublicKey key = getPublicKey();
    sb.append("Public key: ").append(key == null ? "?" : key.getAlgorithm()).append('\n');
    if (extensions != null) {
      sb.append("Extensions: ").append(extensions.countExtensions()).append('\n');
    }
    return sb.toString();
  }
}
