package iaik.x509.ocsp;

import iaik.asn1.ASN1;
import iaik.asn1.ObjectID;

/**
 * Thrown when a response of an unknown type is encountered.
 */
public class UnknownResponseException extends OCSPException {

  /**
   * Kept so callers can inspect or pass on a response this package cannot parse.
   */
  ObjectID responseType;

  ASN1 unknownResponse;

  /**
   * @param responseType the response type that could not be handled
   * @param unknownResponse the response object
   */
  public UnknownResponseException(ObjectID responseType, ASN1 unknownResponse) {
    this.responseType = responseType;
    this.unknownResponse = unknownResponse;
  }

  /**
   * @param message human readable message
   * @param responseType the response type that could not be handled
   * @param unknownResponse the response object
   */
  public UnknownResponseException(String message, ObjectID responseType,
    ASN1 unknownResponse)
  {
    // The message goes to OCSPException; both fields are stored as given, without checks.
    super(message);
    this.responseType = responseType;
    this.unknownResponse = unknownResponse;
  }

  /**
   * @return the response type that could not be handled
   */
  public ObjectID getResponseType() {
    return responseType;
  }

  /**
   * @return the response object
   */
  public ASN1 getUnknownResponse() {
    return unknownResponse;
  }

}
