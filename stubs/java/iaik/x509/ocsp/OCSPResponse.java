// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.math.BigInteger;

/**
 * An OCSP response as sent by a responder (RFC 6960, 4.2.1):
 * <pre>
 * OCSPResponse ::= SEQUENCE { responseStatus OCSPResponseStatus,
 *                             responseBytes [0] EXPLICIT ResponseBytes OPTIONAL }
 * ResponseBytes ::= SEQUENCE { responseType OBJECT IDENTIFIER, response OCTET STRING }
 * </pre>
 */
public class OCSPResponse {

  public static final int successful = 0;
  public static final int malformedRequest = 1;
  public static final int internalError = 2;
  public static final int tryLater = 3;
  public static final int sigRequired = 5;
  public static final int unauthorized = 6;

  /** id-pkix-ocsp-basic. */
  public static final ObjectID id_pkix_ocsp_basic = new ObjectID("1.3.6.1.5.5.7.48.1.1", "BasicOCSPResponse");

  private final byte[] encoded;
  private int responseStatus;
  private ObjectID responseType;
  private byte[] response;

  /** Parses a DER encoded OCSP response. */
  public OCSPResponse(byte[] der) throws CodingException {
    encoded = der.clone();
    ASN1Object obj = DerCoder.decode(der);
    responseStatus = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    if (obj.countComponents() > 1) {
      ASN1Object bytes = (ASN1Object) obj.getComponentAt(1).getValue();
      responseType = (ObjectID) bytes.getComponentAt(0);
      response = (byte[]) bytes.getComponentAt(1).getValue();
    }
  }

  /** Returns the responseStatus (successful, malformedRequest, ...). */
  public int getResponseStatus() {
    return responseStatus;
  }

  /** Returns the type of the response carried, or null if there is none. */
  public ObjectID getResponseType() {
    return responseType;
  }

  /**
   * Returns the response carried.
   *
   * @throws OCSPException if there is none
   */
  public ASN1 getResponse() throws OCSPException, CodingException {
    if (response == null) {
      throw new OCSPException("Response status " + responseStatus + " carries no response");
    }
    return new ASN1(response);
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public String toString() {
    return "OCSP response, status " + responseStatus + (responseType == null ? "" : ", type " + responseType.getName());
  }
}
