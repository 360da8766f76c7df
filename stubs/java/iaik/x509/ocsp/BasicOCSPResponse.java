// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;
import iaik.x509.SignatureSupport;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.ocsp.extensions.Nonce;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;

/**
 * The basic OCSP response type (RFC 6960, 4.2.1):
 * <pre>
 * BasicOCSPResponse ::= SEQUENCE { tbsResponseData ResponseData, signatureAlgorithm AlgorithmIdentifier,
 *   signature BIT STRING, certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
 * ResponseData ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, responderID ResponderID,
 *   producedAt GeneralizedTime, responses SEQUENCE OF SingleResponse,
 *   responseExtensions [1] EXPLICIT Extensions OPTIONAL }
 * ResponderID ::= CHOICE { byName [1] Name, byKey [2] KeyHash }
 * </pre>
 */
public class BasicOCSPResponse extends Response {

  static {
    X509Extensions.register(Nonce.oid, Nonce.class);
  }

  private byte[] encoded;
  private byte[] tbsResponseData;
  private AlgorithmID signatureAlgorithm;
  private byte[] signature;
  private X509Certificate[] certificates = new X509Certificate[0];
  private Name responderName;
  private byte[] responderKeyHash;
  private Date producedAt;
  private CertificateResponse[] responses;
  private X509Extensions responseExtensions;

  public BasicOCSPResponse() {
  }

  /** Parses the DER encoding of a BasicOCSPResponse. */
  public BasicOCSPResponse(byte[] der) throws CodingException {
    decode(der);
  }

  public void decode(byte[] der) throws CodingException {
    try {
      encoded = der.clone();
      ASN1Object obj = DerCoder.decode(der);
      tbsResponseData = SignatureSupport.components(der).get(0);
      signatureAlgorithm = new AlgorithmID(obj.getComponentAt(1));
      signature = (byte[]) obj.getComponentAt(2).getValue();
      if (obj.countComponents() > 3) {
        ASN1Object certs = (ASN1Object) obj.getComponentAt(3).getValue();
        certificates = new X509Certificate[certs.countComponents()];
        for (int i = 0; i < certificates.length; i++) {
          certificates[i] = new X509Certificate(DerCoder.encode(certs.getComponentAt(i)));
        }
      }

      ASN1Object tbs = obj.getComponentAt(0);
      int pos = 0;
      ASN1Object c = tbs.getComponentAt(pos);
      if (c instanceof CON_SPEC && c.getAsnType().getTag() == 0) {
        c = tbs.getComponentAt(++pos);
      }
      CON_SPEC responderID = (CON_SPEC) c;
      if (responderID.getAsnType().getTag() == 1) {
        responderName = new Name((ASN1Object) responderID.getValue());
      } else {
        responderKeyHash = (byte[]) ((ASN1Object) responderID.getValue()).getValue();
      }
      producedAt = new ChoiceOfTime(tbs.getComponentAt(++pos)).getDate();
      ASN1Object list = tbs.getComponentAt(++pos);
      responses = new CertificateResponse[list.countComponents()];
      for (int i = 0; i < responses.length; i++) {
        responses[i] = new CertificateResponse(list.getComponentAt(i));
      }
      if (tbs.countComponents() > pos + 1) {
        responseExtensions = new X509Extensions((ASN1Object) tbs.getComponentAt(pos + 1).getValue());
      }
    } catch (CertificateException | X509ExtensionException | ClassCastException
        | IllegalArgumentException | IndexOutOfBoundsException e) {
      throw new CodingException("Invalid BasicOCSPResponse: " + e);
    }
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public ObjectID getResponseType() {
    return OCSPResponse.id_pkix_ocsp_basic;
  }

  /** Returns the certificates the responder included, possibly none. */
  public X509Certificate[] getCertificates() {
    return certificates.clone();
  }

  public Date getProducedAt() {
    return producedAt;
  }

  public CertificateResponse[] getCertificateResponses() {
    return responses.clone();
  }

  /** Returns the value of the nonce extension, or null if the response has none. */
  public byte[] getNonce() throws X509ExtensionInitException {
    if (responseExtensions == null) {
      return null;
    }
    Nonce nonce = (Nonce) responseExtensions.getExtension(Nonce.oid);
    return nonce == null ? null : nonce.getValue();
  }

  /**
   * Whether the ResponderID names the given certificate: its subject (byName), or the SHA-1 hash
   * of its public key bits (byKey).
   */
  public boolean isResponder(X509Certificate cert) {
    if (responderName != null) {
      return responderName.equals(cert.getSubjectDN());
    }
    try {
      byte[] keyBits = (byte[]) DerCoder.decode(cert.getPublicKey().getEncoded()).getComponentAt(1).getValue();
      return Arrays.equals(responderKeyHash, MessageDigest.getInstance("SHA-1").digest(keyBits));
    } catch (CodingException | NoSuchAlgorithmException e) {
      return false;
    }
  }

  /** Whether the signature of the response verifies with the given key. */
  public boolean verify(PublicKey key) {
    try {
      return SignatureSupport.verify(signatureAlgorithm, tbsResponseData, signature, key, null);
    } catch (Exception e) {
      return false;
    }
  }

  public CertificateResponse getCertificateResponse(X509Certificate cert, X509Certificate issuerCert)
      throws OCSPException {
    for (int i = 0; i < responses.length; i++) {
      try {
        if (responses[i].getCertID().isCertIDFor(cert.getIssuerDN(), issuerCert.getPublicKey(),
            cert.getSerialNumber())) {
          return responses[i];
        }
      } catch (NoSuchAlgorithmException e) {
        throw new OCSPException("Cannot compute the CertID: " + e.getMessage());
      }
    }
    return null;
  }

  public CertificateResponse getCertificateResponse(CertID certID) {
    for (int i = 0; i < responses.length; i++) {
      if (responses[i].getCertID().equals(certID)) {
        return responses[i];
      }
    }
    return null;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("BasicOCSPResponse produced at ").append(producedAt);
    for (int i = 0; i < responses.length; i++) {
      sb.append('\n').append(responses[i]);
    }
    return sb.toString();
  }
}
