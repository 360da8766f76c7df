package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;
import iaik.x509.UnknownExtension;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.ocsp.extensions.AcceptableResponses;
import iaik.x509.ocsp.extensions.ArchiveCutoff;
import iaik.x509.ocsp.extensions.CrlID;
import iaik.x509.ocsp.extensions.Nonce;
import iaik.x509.ocsp.extensions.ServiceLocator;

import java.util.Enumeration;

public class OCSPExtensions extends X509Extensions
{
  static {
  /* OCSP Extensions */
  OCSPExtensions.register(AcceptableResponses.oid, AcceptableResponses.class);
  OCSPExtensions.register(ArchiveCutoff.oid, ArchiveCutoff.class);
  OCSPExtensions.register(CrlID.oid, CrlID.class);
  OCSPExtensions.register(Nonce.oid, Nonce.class);
  OCSPExtensions.register(ServiceLocator.oid, ServiceLocator.class);
  }
  
  /**
   * Contruct an empty extensions set.
   */
  public OCSPExtensions() 
  {
  }
  
  /**
   * Constructs an extensions set from the given ASN.1 object.
   *
   * @param asn1Object the ASN.1 representation of the extensions
   * @throws X509ExtensionException if the extensions cannot be parsed
   */
  public OCSPExtensions(ASN1Object asn1Object) throws X509ExtensionException {
    super(asn1Object);
  }

  /**
   * The method <code>getExtension</code> returns the extension identified by
   * the specified object identifier.
   *
   * @param oid - the OID specifying which extension is requested
   * @return the requested extension
   * @throws X509ExtensionInitException - if there is an error during the
   *                                      construction of the extension
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException
  {
      boolean critical = true;
      // Critical extensions are looked up first, so an OID present in both tables is returned as
      // critical.
      byte[] ext = (byte[])critical_extensions.get(oid);
      
      if (ext == null) {
        ext = (byte[])noncritical_extensions.get(oid);
        // Null means the OID is in neither table; no extension object is created in that case.
        if (ext == null) return null;
        critical = false;
      }

      V3Extension ve = null;
      
      try {
        ve =  create(oid);
      } catch (InstantiationException ex) {
        // extensions without a registered implementation are kept as unknown extensions
        ve = new UnknownExtension(oid);
      }
      
      ve.setCritical(critical);
      
      try { 
        // The Nonce value is passed to init wrapped as an OCTET_STRING of the stored bytes, not
        // DER-decoded like every other extension.
        if (oid.equals(Nonce.oid))
          ve.init(new OCTET_STRING(ext));
        else
          ve.init(DerCoder.decode(ext));
      } catch (X509ExtensionException ex) {
        // Both failure kinds are rethrown carrying the OID and criticality, so the caller can tell
        // whether a critical extension failed.
        throw new X509ExtensionInitException(oid, critical, ex.toString());
      } catch (CodingException ex) {
        throw new X509ExtensionInitException(oid, critical, ex.toString());
      }
      
    return ve;
  }
  
  /**
   * The method <code>toASN1Object</code> returns an ASN1 object representing this object.
   * The <code>SEQUENCE</code> representing the extensions will be build.
   *
   * @return the extension as ASN1 <code>SEQUENCE</code>
   * @throws X509ExtensionException - if there is an error during the encoding
   */
  public ASN1Object toASN1Object() throws X509ExtensionException
  {
    ObjectID oid;
    byte[] ext;
    
    // Each entry is encoded as SEQUENCE { oid, [BOOLEAN true when critical], value }; the BOOLEAN
    // is left out for non-critical entries.
    SEQUENCE extensions = new SEQUENCE();
    for (Enumeration keys = this.critical_extensions.keys(); keys.hasMoreElements();) {
      SEQUENCE extension = new SEQUENCE();
      oid = (ObjectID)keys.nextElement();
      extension.addComponent(oid);
      extension.addComponent(new BOOLEAN(true));
      ext = (byte[])this.critical_extensions.get(oid);
      if (ext == null) {
        throw new InternalErrorException("Extension value = null!");
      }
      
      // Stored Nonce bytes are decoded and inserted directly rather than wrapped in an
      // OCTET_STRING, mirroring the special case in getExtension.
      if (oid.equals(Nonce.oid)) {
        try {
          extension.addComponent( DerCoder.decode( ext ) );
        }
        catch( CodingException ex ){
          // Nonce bytes that fail to decode abort encoding of the whole set.
          throw new X509ExtensionException( "Cannot add Nonce extension: Invalid Encoding: " 
            + ex.getMessage() );
        }
      } else {
        extension.addComponent(new OCTET_STRING(ext));
      }
      extensions.addComponent(extension);
    }
    
    // Non-critical entries always follow all critical ones in the output, whatever order they were
    // added in.
    for (Enumeration keys = this.noncritical_extensions.keys(); keys.hasMoreElements();) {
      SEQUENCE extension = new SEQUENCE();
      oid = (ObjectID)keys.nextElement();
      extension.addComponent(oid);
      ext = (byte[])this.noncritical_extensions.get(oid);
      if (ext == null) {
        throw new InternalErrorException("Extension value = null!");
      }
      
      if (oid.equals(Nonce.oid)) {
        try {
          extension.addComponent( DerCoder.decode( ext ) );
        }
        catch( CodingException ex ){
          throw new X509ExtensionException( "Cannot add Nonce extension: Invalid Encoding: " 
            + ex.getMessage() );
        }
      } else {
        extension.addComponent(new OCTET_STRING(ext));
      }
      extensions.addComponent(extension);
    }
    
    return extensions;
  }

}
