/*
 * Wraps a GeneralNames value as the X.509 v3 extension with OID 2.5.29.17. init decodes it from
 * ASN.1 and toASN1Object encodes it back, each turning a CodingException into an
 * X509ExtensionException. The names field stays null after the no-argument constructor until init
 * or setGeneralNames runs, so one of them must precede encoding or printing.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The SubjectAltName extension, holding the subject's alternative names.
 * Coding errors are reported as X509ExtensionExceptions.
 */
public class SubjectAltName extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");


  private GeneralNames generalNames =  null;


  public SubjectAltName() {
    super();
  }


  public SubjectAltName(GeneralNames  generalNames) {
    super();
    this.generalNames = generalNames;
  }


  public ObjectID getObjectID() {
    return oid;
  }


  public void init(ASN1Object asn1Object) throws X509ExtensionException {
    try {
      // Replaces earlier names; if decoding fails, the field keeps its old value and only the
      // exception message is kept.
      generalNames = new GeneralNames(asn1Object);
    }
    catch (CodingException ex) {
      throw new X509ExtensionException(ex.getMessage());
    }
  }


  public ASN1Object toASN1Object() throws X509ExtensionException {
    try {
      return this.generalNames.toASN1Object();
    }
    catch (CodingException ex) {
      throw new X509ExtensionException(ex.getMessage());
    }
  }


  public void setGeneralNames(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }


  public GeneralNames getGeneralNames() {
    return generalNames;
  }


  /**
   * Depends only on the OID, so every instance hashes alike whatever its names.
   */
  public int hashCode() {
    return SubjectAltName.oid.hashCode();
  }


  public String toString() {
    return  generalNames.toString();
  }

}
