package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.BasicConstraints;

import java.math.BigInteger;

// Reads the old BasicConstraints extension, whose cA flag is the first bit of a bit string.
public class OldBasicConstraints extends BasicConstraints {

  // API

  public static final ObjectID oid = new ObjectID("2.5.29.10", "OldBasicConstraints");

  /**
   * Only the first byte of the bit string is kept. 0x00 means cA is false when no bit string is
   * present.
   */
  private byte subjectType = (byte) 0x00;
  /**
   * Stays -1 when no INTEGER component is present.
   */
  private int pathLength = -1;

  // cA is bit 1 (bits always start from 1 being MSB)
  private static final int CA_MASK = 0x80;
  private static final int SECOND_BIT_MASK = 0x40;

  public ObjectID getObjectID() {
    return oid;
  }

  /**
   * Components are matched by type, so their order does not matter, and a repeat overwrites. The
   * bit string needs at least one content byte.
   */
  public void init(ASN1Object extensionData)
      throws X509ExtensionException {
    try {
      for (int i = 0; i < extensionData.countComponents(); i++) {
        ASN1Object component = (ASN1Object) extensionData.getComponentAt(i);
        if (component.isA(ASN.BIT_STRING)) {
          BIT_STRING subjectTypeBits = (BIT_STRING) (component);
          byte[] bytes = (byte[]) subjectTypeBits.getValue();
          subjectType = bytes[0];
        }
        if (component.isA(ASN.INTEGER)) {
          // intValue keeps only the low 32 bits of a larger INTEGER.
          pathLength = ((BigInteger) component.getValue()).intValue();
        }
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    // not implemented yet
    return null;
  } // toASN1Object method


  // API

  public boolean ca() {
    // Example: subjectType 0xC0 gives true and 0x40 gives false. Only bit 1 decides.
    return (subjectType & CA_MASK) != 0;
  } // ca method

  public int getPathLenConstraint() {
    return pathLength;
  } // getPathLenConstraint method

  public int hashCode() {
    return oid.hashCode();
  } // hashCode method

  public String toString() {
    StringBuffer sb = new StringBuffer();
    // toBinaryString sign-extends the byte, so 0x80 prints as 24 ones followed by 10000000.
    sb.append( " subjectType = "+Integer.toBinaryString( subjectType ));
    sb.append(" pathLength = "+ pathLength);
    return sb.toString();
  } // toString method

}
