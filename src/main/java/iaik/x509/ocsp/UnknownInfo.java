package iaik.x509.ocsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.NULL;

/**
 * The unknown info of a certificate status.
 *
 */
public class UnknownInfo {

  int value;

  /**
   * When true, value is ignored and the object encodes as NULL.
   */
  boolean isNull;

  public UnknownInfo() {
    isNull = true;
  }

  public UnknownInfo(int value) {
    this.value = value;
    isNull = false;
  }

  /**
   * Creates an UnknownInfo from the given ASN1Object.
   *
   * @param obj An ASN1Object of type ENUMERATED or NULL representing the UnknownInfo
   * @exception CodingException
   */
  public UnknownInfo(ASN1Object obj) throws CodingException {
    // Starts in the NULL state so that a non-ENUMERATED input decodes to NULL.
    this();
    decode(obj);
  }

  /**
   * Returns this UnknownInfo as ASN1Object.
   *
   * @return NULL if no value is set, otherwise an ENUMERATED holding the value.
   */
  public ASN1Object toASN1Object() {

    if (isNull) {
      return new NULL();
    }
    return new ENUMERATED(value);
  }

  /**
   * This method decodes the UnknownInfo
   *
   * @param asnObj The ASN1Object representing the UnknownInfo
   * @exception CodingException
   */
  private void decode(ASN1Object asnObj) throws CodingException {

    try {
      // Only an ENUMERATED sets a value; any other type, NULL included, leaves the NULL state set
      // by the no-argument constructor.
      if (asnObj.getAsnType().equals(ASN.ENUMERATED)) {
        this.value = ((Number) asnObj.getValue()).intValue();
        isNull = false;
      } /* else NULL */

    } catch (ClassCastException ex) {
      throw ex;
    }
  }

  public Object getValue() {
    // Returns null rather than zero so a missing value is distinguishable from a value of 0.
    if (isNull) {
      return null;
    }
    return new Integer(value);
  }

  public String toString() {
    // An unset value prints as an empty string, not as zero.
    if (isNull) {
      return "";
    }
    return Integer.toString(value);
  }
}
