// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp;

import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Extensions;

/**
 * An unsigned OCSP request (RFC 6960, 4.1.1):
 * <pre>
 * OCSPRequest ::= SEQUENCE { tbsRequest TBSRequest, optionalSignature [0] EXPLICIT Signature OPTIONAL }
 * TBSRequest ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, requestorName [1] EXPLICIT GeneralName OPTIONAL,
 *   requestList SEQUENCE OF Request, requestExtensions [2] EXPLICIT Extensions OPTIONAL }
 * Request ::= SEQUENCE { reqCert CertID, singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */
public class OCSPRequest {

  private CertID[] certIDs = new CertID[0];
  private X509Extensions requestExtensions;

  public OCSPRequest() {
  }

  /** Creates a request for the status of the certificates with the given ids. */
  public OCSPRequest(CertID[] certIDs) {
    this.certIDs = certIDs.clone();
  }

  public void setRequestExtensions(X509Extensions extensions) {
    this.requestExtensions = extensions;
  }

  public CertID[] getCertIDs() {
    return certIDs.clone();
  }

  /** Returns the DER encoding of this request. */
  public byte[] getEncoded() {
    SEQUENCE list = new SEQUENCE();
    for (CertID id : certIDs) {
      SEQUENCE req = new SEQUENCE();
      req.addComponent(id.toASN1Object());
      list.addComponent(req);
    }
    SEQUENCE tbs = new SEQUENCE();
    tbs.addComponent(list);
    if (requestExtensions != null && requestExtensions.hasExtensions()) {
      try {
        tbs.addComponent(new CON_SPEC(2, requestExtensions.toASN1Object()));
      } catch (iaik.x509.X509ExtensionException e) {
        throw new IllegalStateException("Cannot encode request extensions: " + e.getMessage());
      }
    }
    SEQUENCE req = new SEQUENCE();
    req.addComponent(tbs);
    return DerCoder.encode(req);
  }
}
