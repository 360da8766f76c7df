package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class PKCS12ExportPermission extends V3Extension {

  // API

  /**
   * The ObjectID of this extension: 2.16.840.1.114027.30.1
   */
  public static final ObjectID oid = new ObjectID( "2.16.840.1.114027.30.1", "PKCS12ExportPermission" );

  // implementation

  // the text associated with this permission
  private String permissionText = null;

  public PKCS12ExportPermission() {
  } // default constructor

  public ObjectID getObjectID() {
    return oid;
  } // getObjectID method

  /**
   * Always returns true. Having the extension counts as the permission, and permissionText is
   * never consulted.
   */
  public boolean exportPermitted() {
    return true;
  } // exportPermitted method

  public void init( ASN1Object extensionData )
    throws X509ExtensionException {
    try {
      // A value that is not a String throws ClassCastException and leaves the text null.
      permissionText = (String)extensionData.getValue();
    }
    catch ( ClassCastException e ) {
      // text must be absent, so just ignore it
      permissionText = null;
    }
  } // init method

  public ASN1Object toASN1Object() {
    // The text is always encoded as a PrintableString, whatever string type it was read from.
    return new PrintableString( permissionText == null ? "" : permissionText );
  } // toASN1Object method

  // API

  public int hashCode() {
    return oid.hashCode();
  } // hashCode method

  /**
   * Returns a string representation of this extension.
   *
   * @return a string representation of this extension.
   */
  public String toString() {
    // Fixed text that never includes permissionText.
    return "PKCS12ExportPermission";
  } // toString method

}
