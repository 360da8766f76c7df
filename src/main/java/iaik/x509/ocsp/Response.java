package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/**
 * Abstract base class for OCSP response types.
 */
public abstract class Response {

  /**
   * Decodes this response from its DER encoding.
   *
   * @param b the DER encoded response
   * @throws CodingException if the encoding cannot be parsed
   */
  public abstract void decode(byte[] b) throws CodingException;

  /**
   * Get this Response encoded as DER.
   * @return The response encoded as DER.
   */
  public abstract byte[] getEncoded();

  /**
   * Returns the response type.
   */
  public abstract ObjectID getResponseType();

  /**
   * Get the CertificateResponse for a certain certificate.
   *
   * @return The CertificateReponse for the given certificate or null if no response for the
   * specified certificate could be found
   * @throws OCSPException if the certificate response cannot be determined
   */
  public abstract CertificateResponse getCertificateResponse(X509Certificate cert, X509Certificate
                                                             issuerCert) throws OCSPException;

  /**
   * Get the CertificateResponse for a certain certificate given by the certificate id.
   * @return The CertificateReponse for the given certificate id or null if no response for the
   * specified certificate could be found.
   * @throws OCSPException if the certificate response cannot be determined
   */
  public abstract CertificateResponse getCertificateResponse(CertID certID) throws OCSPException;

  /**
   * Get a human readable representation of this response.
   *
   * @return A human readable representation of this response.
   */
  public abstract String toString();

  /**
   * Get the name of the response type of this instance.
   * @return The name of the response type.
   */
  public String getName() {
    // The name comes from the response type's ObjectID, so subclasses only need to implement
    // getResponseType.
    return getResponseType().getName();
  }

}
