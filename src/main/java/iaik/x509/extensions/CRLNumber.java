package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

/**
 * class CRLNumber.<p>
 *
 * The CRL number is a non-critical CRL extension that conveys a monotonically increasing sequence number
 * for a given CRL scope and CRL issuer. Conforming CRL issuers must support this extension and must include
 * this extension in all CRLs. <br>
 * If a CRL issuer generates delta CRLs with a CRL scope different from that of their corresponding complete
 * CRLs their must be two different monotonically increasing sequence numbers, one for the complete CRL
 * and one for delta CRLs. <br>
 * <p> IDs:
 *
 * <ul>
 * <li>single oid ( CRLNumber.oid): <code>{ 2 5 29 20 }</code>
 *
 * </ul>
 *
 */
public class CRLNumber extends V3Extension
{

  /**
   * The object ID for this extension.
   */
  public static final ObjectID oid = new ObjectID("2.5.29.20", "CRLNumber");
  
  
  /**
   * Creates a CRLNumber extension with the value 0. 
   */
  public CRLNumber()
  {
  }
  
  
  /**
   * Creates a CRLNumber extension with the given value. 
   * @param crlNumber the crlNumber
   */
  public CRLNumber(BigInteger crlNumber)
  {
    this.crlNumber = crlNumber;
  }
  

  /**
   * Returns the object ID of this extension.
   * 
   * @return The object ID of this extension.
   */
  public ObjectID getObjectID()
  {
    return oid;
  }


  /**
   * Inits this object from the given asn1Object.
   * 
   * @param asn1Object the asn1Object to initialize this object from.
   *
   */
  public void init(ASN1Object asn1Object)
  {
    // The cast assumes the given object is an INTEGER whose value is a BigInteger. Any other ASN.1
    // type fails here with a ClassCastException.
    crlNumber = (BigInteger) asn1Object.getValue();
  }


  /**
   * Returns an ASN1 structure for this extension. 
   * 
   * @return The CRL number as ASN.1 INTEGER.
   */
  public ASN1Object toASN1Object()
  {
    // A null crlNumber is passed through unchanged to INTEGER.
    return new INTEGER(crlNumber);
  }
  
  
  /**
   * Returns the CRLNumber. 
   * @return the CRLNumber
   */
  public BigInteger getCRLNumber()
  {
    return crlNumber;
  }
  
  
  /**
   * Sets the CRLNumber. 
   * @param crlNumber the CRLNumber to set
   */
  public void setCRLNumber(BigInteger crlNumber)
  {
    // No check is made that the new value is greater than the old one, so keeping the sequence
    // increasing is up to the caller.
    this.crlNumber = crlNumber;
  }
  

  /**
   * Returns a hash code value for this object.
   * 
   * @return the hash code
   */
  public int hashCode()
  {
    // The hash is taken from the OID only, so CRL numbers with different values all hash alike.
    return oid.hashCode();
  }


  /**
   * Returns a String representation of the value of this
   * Extension.
   *  
   * @return the string value
   */
  public String toString()
  {
    // Prints the number in lowercase hex with a 0x prefix, so 255 gives "0xff". This throws
    // NullPointerException if a null number was set or passed to the constructor.
    return "0x" + crlNumber.toString(16);
  }


  // The CRLNumber this CRL belongs to. Defaults to zero. 
  private BigInteger crlNumber = BigInteger.valueOf(0L);

}
