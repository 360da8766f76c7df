package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.PrivateKeyUsagePeriod;
import iaik.x509.extensions.SubjectKeyIdentifier;

// Reads the KeyAttributes certificate extension and interprets it as a
// SubjectKeyIdentifier, a KeyUsage and a PrivateKeyUsagePeriod held in a single object.
// Encoding is not supported.
public class KeyAttributes extends V3Extension {

  // API
  /**
   * The ObjectID of this extension: 2.5.29.2
   */
  public static final ObjectID oid = new ObjectID( "2.5.29.2", "KeyAttributes" );

  // implementation
  private SubjectKeyIdentifier subjectKeyIdentifier = null;
  private KeyUsage keyUsage = null;
  private PrivateKeyUsagePeriod privateKeyUsagePeriod = null;

  // API
  public ObjectID getObjectID() {
    return oid;
  } // getObjectID method


  /**
   * Components are matched by ASN.1 type, not position, so their order does not matter. A repeated
   * type replaces the earlier value. Any type other than the three universal ones is taken as
   * context-specific.
   */
  public void init( ASN1Object extensionData )
    throws X509ExtensionException {
    try {
      for ( int i = 0; i < extensionData.countComponents(); i++ ) {
        ASN1Object component = (ASN1Object)extensionData.getComponentAt( i );
        ASN asnType = component.getAsnType();

        if ( asnType.equals( ASN.OCTET_STRING ) ) {
          subjectKeyIdentifier = new SubjectKeyIdentifier();
          subjectKeyIdentifier.init( component );

        }
        else if ( asnType.equals( ASN.BIT_STRING ) ) {
          keyUsage = new KeyUsage();
          keyUsage.init( component );

        }
        else if ( asnType.equals( ASN.SEQUENCE ) ) {
          privateKeyUsagePeriod = new PrivateKeyUsagePeriod();
          privateKeyUsagePeriod.init( component );

        }
        else {
          // must be a context specific field, which is read as the key usage bits
          keyUsage = new KeyUsage();
          // The context-specific content bytes are wrapped as a BIT_STRING so KeyUsage.init reads
          // them like the universal form. A component that is not a CON_SPEC throws
          // ClassCastException here, which passes through the CodingException catch.
          BIT_STRING bitStringValue = new BIT_STRING( (byte[])( (CON_SPEC)component ).getValue() );
          keyUsage.init( bitStringValue );
        }
      }
    }
    catch ( CodingException e ) {
      throw new X509ExtensionException( e.getMessage() );
    }
  } // init method


  /**
   * Returns null, so this extension can be read but not encoded.
   */
  public ASN1Object toASN1Object() {
    // not implemented yet
    return null;
  } // toASN1Object method
  

  // API

  public SubjectKeyIdentifier getSubjectKeyIdentifier() {
    return subjectKeyIdentifier;
  }


  public KeyUsage getKeyUsage() {
    return keyUsage;
  }

  public PrivateKeyUsagePeriod getPrivateKeyUsagePeriod() {
    return privateKeyUsagePeriod;
  }

  /**
   * Returns the hash code of this extension, which is the hash code of its ObjectID.
   *
   * @return the hash code of this extension.
   */
  public int hashCode() {
    // All instances share one hash code, the OID's, whatever their contents.
    return oid.hashCode();
  } // hashCode method

  /**
   * Returns a string representation of this extension.
   *
   * @return a string representation of this extension.
   */
  public String toString() {
    StringBuffer s = new StringBuffer();
    // Each part is printed only if its component was present. An extension with none of them
    // prints as an empty string.
    if ( subjectKeyIdentifier != null ) {
      s.append( "keyIdentifier: " + subjectKeyIdentifier.toString() + "\n" );
    }

    if ( keyUsage != null ) {
      s.append("keyUsage: " + keyUsage.toString() + "\n" );
    }

    if ( privateKeyUsagePeriod != null ) {
      s.append( "keyUsagePeriod: " + privateKeyUsagePeriod.toString() );
    }

    return s.toString();
  } // toString method
}
