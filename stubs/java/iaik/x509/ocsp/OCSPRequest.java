// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp;

import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.x509.SignatureSupport;
import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * An OCSP request, signed or not (RFC 6960, 4.1.1):
 * <pre>
 * OCSPRequest ::= SEQUENCE { tbsRequest TBSRequest, optionalSignature [0] EXPLICIT Signature OPTIONAL }
 * Signature ::= SEQUENCE { signatureAlgorithm AlgorithmIdentifier, signature BIT STRING,
 *   certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
 * TBSRequest ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, requestorName [1] EXPLICIT GeneralName OPTIONAL,
 *   requestList SEQUENCE OF Request, requestExtensions [2] EXPLICIT Extensions OPTIONAL }
 * Request ::= SEQUENCE { reqCert CertID, singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */
public class OCSPRequest {

  private CertID[] certIDs = new CertID[0];
  private X509Extensions requestExtensions;
  private GeneralName requestorName;
  private AlgorithmID signatureAlgorithm;
  private byte[] signature;
  private X509Certificate[] signerCertificates;

  public OCSPRequest() {
  }

  /** Creates a request for the status of the certificates with the given ids. */
  public OCSPRequest(CertID[] certIDs) {
    this.certIDs = certIDs.clone();
  }

  public void setRequestExtensions(X509Extensions extensions) {
    this.requestExtensions = extensions;
  }

  /** Sets the requestorName (RFC 6960 requires it in a signed request). */
  public void setRequestorName(GeneralName requestorName) {
    this.requestorName = requestorName;
  }

  /**
   * Signs the request; the certificates, if any, go with the signature so the responder can
   * verify it.
   */
  public void sign(AlgorithmID signatureAlgorithm, PrivateKey key, X509Certificate[] certificates)
      throws GeneralSecurityException {
    this.signatureAlgorithm = signatureAlgorithm;
    this.signerCertificates = certificates;
    Signature sig = Signature.getInstance(SignatureSupport.jcaName(signatureAlgorithm.getAlgorithm().getID()));
    sig.initSign(key);
    sig.update(DerCoder.encode(tbsRequest()));
    signature = sig.sign();
  }

  public CertID[] getCertIDs() {
    return certIDs.clone();
  }

  /** Returns the DER encoding of this request. */
  public byte[] getEncoded() {
    SEQUENCE req = new SEQUENCE();
    req.addComponent(tbsRequest());
    if (signature != null) {
      SEQUENCE sig = new SEQUENCE();
      sig.addComponent(signatureAlgorithm.toASN1Object());
      sig.addComponent(new BIT_STRING(signature));
      if (signerCertificates != null && signerCertificates.length > 0) {
        SEQUENCE certs = new SEQUENCE();
        for (X509Certificate cert : signerCertificates) {
          certs.addComponent(cert.toASN1Object());
        }
        sig.addComponent(new CON_SPEC(0, certs));
      }
      req.addComponent(new CON_SPEC(0, sig));
    }
    return DerCoder.encode(req);
  }

  private SEQUENCE tbsRequest() {
    SEQUENCE list = new SEQUENCE();
    for (CertID id : certIDs) {
      SEQUENCE req = new SEQUENCE();
      req.addComponent(id.toASN1Object());
      list.addComponent(req);
    }
    SEQUENCE tbs = new SEQUENCE();
    if (requestorName != null) {
      try {
        tbs.addComponent(new CON_SPEC(1, requestorName.toASN1Object()));
      } catch (CodingException e) {
        throw new IllegalStateException("Cannot encode the requestor name: " + e.getMessage());
      }
    }
    tbs.addComponent(list);
    if (requestExtensions != null && requestExtensions.hasExtensions()) {
      try {
        tbs.addComponent(new CON_SPEC(2, requestExtensions.toASN1Object()));
      } catch (iaik.x509.X509ExtensionException e) {
        throw new IllegalStateException("Cannot encode request extensions: " + e.getMessage());
      }
    }
    return tbs;
  }
}
