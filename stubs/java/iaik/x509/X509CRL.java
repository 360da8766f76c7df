// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;
import iaik.utils.InternalErrorException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An X.509 CRL (RFC 5280, 5.1):
 * <pre>
 * CertificateList ::= SEQUENCE { tbsCertList TBSCertList, signatureAlgorithm AlgorithmIdentifier,
 *                                signatureValue BIT STRING }
 * TBSCertList ::= SEQUENCE { version Version OPTIONAL, signature AlgorithmIdentifier, issuer Name,
 *   thisUpdate Time, nextUpdate Time OPTIONAL, revokedCertificates SEQUENCE OF ... OPTIONAL,
 *   crlExtensions [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 * The signature is checked over the TBSCertList bytes as received.
 */
public class X509CRL extends java.security.cert.X509CRL implements ASN1Type {

  private byte[] encoded;
  private byte[] tbsEncoded;
  private int version = 1;
  private Name issuer;
  private Date thisUpdate;
  private Date nextUpdate;
  private final Map<BigInteger, RevokedCertificate> revoked = new LinkedHashMap<>();
  private X509Extensions extensions;
  private AlgorithmID signatureAlgorithm;
  private byte[] signature;

  public X509CRL() {
  }

  /** Parses a DER encoded CRL. */
  public X509CRL(byte[] der) throws CRLException {
    try {
      parse(DerCoder.decode(der), der.clone());
    } catch (CodingException | RuntimeException e) {
      throw new CRLException("Cannot parse CRL: " + e.getMessage(), e);
    }
  }

  /** Parses a CRL from its ASN.1 structure. */
  public X509CRL(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Makes a copy of the given CRL. */
  public X509CRL(X509CRL crl) {
    encoded = crl.encoded;
    tbsEncoded = crl.tbsEncoded;
    version = crl.version;
    issuer = crl.issuer;
    thisUpdate = crl.thisUpdate;
    nextUpdate = crl.nextUpdate;
    revoked.putAll(crl.revoked);
    extensions = crl.extensions;
    signatureAlgorithm = crl.signatureAlgorithm;
    signature = crl.signature;
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      parse(obj, DerCoder.encode(obj));
    } catch (RuntimeException e) {
      throw new CodingException("Cannot parse CRL: " + e);
    }
  }

  private void parse(ASN1Object obj, byte[] der) throws CodingException {
    ASN1Object tbs = obj.getComponentAt(0);
    int i = 0;
    version = 1;
    if (tbs.getComponentAt(0).isA(ASN.INTEGER)) {
      version = ((BigInteger) tbs.getComponentAt(i++).getValue()).intValue() + 1;
    }
    i++; // signature: the same as signatureAlgorithm below
    issuer = new Name(tbs.getComponentAt(i++));
    thisUpdate = new ChoiceOfTime(tbs.getComponentAt(i++)).getDate();
    nextUpdate = null;
    revoked.clear();
    extensions = null;
    int n = tbs.countComponents();
    if (i < n && (tbs.getComponentAt(i).isA(ASN.UTCTime) || tbs.getComponentAt(i).isA(ASN.GeneralizedTime))) {
      nextUpdate = new ChoiceOfTime(tbs.getComponentAt(i++)).getDate();
    }
    if (i < n && tbs.getComponentAt(i).isA(ASN.SEQUENCE)) {
      ASN1Object list = tbs.getComponentAt(i++);
      for (int j = 0; j < list.countComponents(); j++) {
        RevokedCertificate rc = new RevokedCertificate(list.getComponentAt(j));
        revoked.put(rc.getSerialNumber(), rc);
      }
    }
    if (i < n) {
      ASN1Object c = tbs.getComponentAt(i);
      if (!c.isA(ASN.CON_SPEC) || c.getAsnType().getTag() != 0) {
        throw new CodingException("Unexpected TBSCertList field " + c);
      }
      try {
        extensions = new X509Extensions((ASN1Object) c.getValue());
      } catch (X509ExtensionException e) {
        throw new CodingException(e.getMessage());
      }
    }
    signatureAlgorithm = new AlgorithmID(obj.getComponentAt(1));
    signature = (byte[]) obj.getComponentAt(2).getValue();
    encoded = der;
    try {
      tbsEncoded = SignatureSupport.components(der).get(0);
    } catch (RuntimeException e) {
      tbsEncoded = DerCoder.encode(tbs);
    }
  }

  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(encoded);
    } catch (CodingException e) {
      // it was decoded from these bytes before
      throw new InternalErrorException("Cannot decode CRL: " + e.getMessage());
    }
  }

  public byte[] getEncoded() throws CRLException {
    return encoded.clone();
  }

  /** Returns the DER encoding of this CRL. */
  public byte[] toByteArray() {
    return encoded.clone();
  }

  public byte[] getTBSCertList() throws CRLException {
    return tbsEncoded.clone();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(key, (String) null);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    if (!SignatureSupport.verify(signatureAlgorithm, tbsEncoded, signature, key, sigProvider)) {
      throw new SignatureException("CRL signature does not verify");
    }
  }

  public int getVersion() {
    return version;
  }

  public Name getIssuerDN() {
    return issuer;
  }

  public Date getThisUpdate() {
    return thisUpdate;
  }

  public Date getNextUpdate() {
    return nextUpdate;
  }

  public RevokedCertificate getRevokedCertificate(BigInteger serialNumber) {
    return revoked.get(serialNumber);
  }

  public Set<RevokedCertificate> getRevokedCertificates() {
    return revoked.isEmpty() ? null : Collections.unmodifiableSet(new LinkedHashSet<>(revoked.values()));
  }

  /** Returns the entry of this CRL for the given certificate (by serial number), or null. */
  public RevokedCertificate containsCertificate(X509Certificate cert) {
    return revoked.get(cert.getSerialNumber());
  }

  public boolean isRevoked(Certificate cert) {
    return cert instanceof java.security.cert.X509Certificate
        && revoked.containsKey(((java.security.cert.X509Certificate) cert).getSerialNumber());
  }

  public byte[] getSignature() {
    return signature.clone();
  }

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

  /** Returns the CRL extension with the given OID, or null. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions == null ? null : extensions.getExtension(oid);
  }

  public boolean hasExtensions() {
    return extensions != null && extensions.hasExtensions();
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

  public byte[] getExtensionValue(String oid) {
    byte[] v = extensions == null ? null : extensions.getRawValue(new ObjectID(oid));
    return v == null ? null : DerCoder.encode(new OCTET_STRING(v));
  }

  public boolean equals(Object obj) {
    return obj instanceof X509CRL && Arrays.equals(encoded, ((X509CRL) obj).encoded);
  }

  public int hashCode() {
    return Arrays.hashCode(encoded);
  }

  public String toString() {
    return "CRL of " + issuer + ", this update " + thisUpdate + ", next update " + nextUpdate
        + ", " + revoked.size() + " revoked certificate(s)";
  }
}
