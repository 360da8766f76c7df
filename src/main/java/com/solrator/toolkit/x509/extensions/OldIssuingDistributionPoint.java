package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.OldDistributionPointName;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class OldIssuingDistributionPoint extends V3Extension {

  // API
  /**
   * The ObjectID of this extension: 2.5.29.26
   */
  public static final ObjectID oid = new ObjectID("2.5.29.26", "OldIssuingDistributionPoint");

  // implementation
  private OldDistributionPointName distributionPoint = null;
  /**
   * When a field is absent, the defaults are false, false and -1 for reasons.
   */
  private boolean onlyContainsUserCerts = false;
  private boolean onlyContainsCACerts = false;
  private int reasons = -1;

  // API
  public ObjectID getObjectID() {
    return oid;
  } // getObjectID method

  public void init(ASN1Object extensionData)
      throws X509ExtensionException {
    try {
      for (int i = 0; i < extensionData.countComponents(); i++) {
        ASN1Object component = (ASN1Object) extensionData.getComponentAt(i);
        // the context specific tag number identifies the field
        ASN tagType = (ASN) component.getAsnType();
        // The tag number alone selects the field. Tags above 3 are skipped, and a repeated tag
        // overwrites the earlier value.
        switch (tagType.getTag()) {
          case 0:
            // distributionPoint field
            distributionPoint = new OldDistributionPointName((ASN1Object)component.getValue());
            break;
          case 1:
            // Only the first content byte is read, and any non-zero value counts as true.
            onlyContainsUserCerts = ((byte[])component.getValue())[0] != 0;
            break;
          case 2:
            onlyContainsCACerts = ((byte[])component.getValue())[0] != 0;
            break;
          case 3:
            // Only the first byte of the BIT_STRING is kept, and it is sign-extended. For example,
            // 0x80 gives -128, and no byte can give -1, the absent value.
            reasons = ((byte[])((BIT_STRING)component.getValue()).getValue())[0];
            break;
          default:
            break;
        }
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  /**
   * Returns null, so this extension can be read but not encoded.
   */
  public ASN1Object toASN1Object() {
    // not implemented yet
    return null;
  } // toASN1Object method


  // API

  public OldDistributionPointName getDistributionPoint() {
    return distributionPoint;
  }


  public boolean getOnlyContainsUserCerts() {

    return onlyContainsUserCerts;
  }


  public boolean getOnlyContainsCACerts() {

    return onlyContainsCACerts;
  }

  public int getReasons() {
    return reasons;
  }

  /**
   * Returns the hash code of this extension, which is the hash code of its ObjectID.
   *
   * @return the hash code of this extension.
   */
  public int hashCode() {
    return oid.hashCode();
  } // hashCode method

  /**
   * Returns a string representation of this extension.
   *
   * @return a string representation of this extension.
   */
  public String toString() {
    StringBuffer s = new StringBuffer();
    if (distributionPoint != null) {
      s.append(distributionPoint.toString() + "\n");
    }
    s.append("onlyContainsUserCerts = "+onlyContainsUserCerts+"\n");
    s.append("onlyContainsCACerts = "+onlyContainsCACerts+"\n");
    // reasons is printed as the raw int, which is -1 when absent.
    s.append("onlySomeReasons = "+reasons);

        return s.toString();
  } // toString method
}
