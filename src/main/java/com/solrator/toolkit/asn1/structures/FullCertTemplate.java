/*
 * Builds a certificate request message as an ASN.1 SEQUENCE from a request id, an optional public
 * key, key usage bits, proof-of-possession and certificate id, plus key-escrow and publication
 * flags. Values are set through setters, then toASN1Object assembles the SEQUENCE and caches it in
 * encoded. Parsing only stores the given object as that cache and clears the optional fields. A
 * parsed template is therefore returned as read until a setter forces a rebuild from the fields.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.PublicKey;

public class FullCertTemplate
{
  private SEQUENCE encoded = null;
  private boolean modified = false;
  /**
   * -1 means unset; buildTemplate refuses to encode while the field holds this value.
   */
  private int certReqId = -1;
  private PublicKey userPublicKey = null;
  private BIT_STRING keyUsage = null;
  private ASN1Object popoSigningKey = null;
  private ASN1Object certId = null;
  private boolean keyEscrow = false;
  /**
   * Only ever 0 or 1, as set by setPublication, and written directly as the INTEGER inside the
   * publication info.
   */
  private int publicationState = 0;
  
  public FullCertTemplate() {}
  
  public FullCertTemplate(ASN1Object object)
    throws CodingException
  {
    parseTemplate(object);
  }
  
  public ASN1Object toASN1Object()
    throws CodingException
  {
    
      // buildTemplate never clears modified, so once any setter has set it, each later call builds
      // a new SEQUENCE.
      if ((this.encoded == null) || (this.modified)) {
        buildTemplate();
      }
    
    return this.encoded;
  }
  
  public int getCertReqId()
  {
    return this.certReqId;
  }
  
  public void setCertReqId(int certReqId)
  {
    this.modified = true;
    this.certReqId = certReqId;
  }
  
  public PublicKey getUserPublicKey()
  {
    return this.userPublicKey;
  }
  
  public void setUserPublicKey(PublicKey userPublicKey)
  {
    this.modified = true;
    this.userPublicKey = userPublicKey;
  }
  
  public BIT_STRING getKeyUsage()
  {
    return this.keyUsage;
  }
  
  public void setKeyUsage(BIT_STRING keyUsage)
  {
    this.modified = true;
    this.keyUsage = keyUsage;
  }
  
  public ASN1Object getPopoSigningKey()
  {
    return this.popoSigningKey;
  }
  
  public void setPopoSigningKey(ASN1Object popoSigningKey)
  {
    this.modified = true;
    this.popoSigningKey = popoSigningKey;
  }
  
  public ASN1Object getCertId()
  {
    return this.certId;
  }
  
  public void setCertId(ASN1Object certId)
  {
    this.modified = true;
    this.certId = certId;
  }
  
  public boolean getKeyEscrow()
  {
    return this.keyEscrow;
  }
  
  public void setKeyEscrow(boolean keyEscrow)
  {
    this.keyEscrow = keyEscrow;
  }
  
  public boolean getPublication()
  {
    if (this.publicationState == 0) {
      return false;
    }
    return true;
  }
  
  public void setPublication(boolean publication)
  {
    if (publication) {
      this.publicationState = 1;
    } else {
      this.publicationState = 0;
    }
  }
  
  private void buildTemplate()
    throws CodingException
  {
    
      this.encoded = new SEQUENCE();
      if (this.certReqId == -1) {
        throw new CodingException("The Cert Req ID must be set.");
      }
    this.encoded.addComponent(new INTEGER(this.certReqId));
    SEQUENCE certTemplate = new SEQUENCE();
    SEQUENCE publicationInfo = new SEQUENCE();
    // The template always starts with version 2 under [0]; the key goes under [6] and the
    // extensions under [9].
    certTemplate.addComponent(new CON_SPEC(0, new INTEGER(2)));
    if (this.userPublicKey != null)
    {
      // The cast needs the key's encoded bytes to parse as a SEQUENCE; any other structure fails
      // here.
      SEQUENCE publicKeyInfo = (SEQUENCE)new ASN1(this.userPublicKey.getEncoded()).toASN1Object();
      
      certTemplate.addComponent(new CON_SPEC(6, publicKeyInfo));
    }
    if (this.keyUsage != null)
    {
      SEQUENCE extensions = new SEQUENCE();
      SEQUENCE keyUsageExtension = new SEQUENCE();
      ObjectID keyUsageId = new ObjectID("2.5.29.15", "KeyUsage");
      
      keyUsageExtension.addComponent(keyUsageId);
      // The value is the DER bytes of the BIT STRING wrapped in an OCTET STRING. No criticality
      // flag is added, so the extension holds only the OID and the value.
      keyUsageExtension.addComponent(new OCTET_STRING(new ASN1(this.keyUsage).toByteArray()));
      
      extensions.addComponent(keyUsageExtension);
      
      certTemplate.addComponent(new CON_SPEC(9, extensions));
    }
    this.encoded.addComponent(certTemplate);
    if (this.popoSigningKey != null) {
      this.encoded.addComponent(new CON_SPEC(0, this.popoSigningKey));
    }
    // keyEscrow is always written, nested as [1] containing [2] BOOLEAN.
    this.encoded.addComponent(new CON_SPEC(1, new CON_SPEC(2, new BOOLEAN(this.keyEscrow))));
    
    publicationInfo.addComponent(new INTEGER(this.publicationState));
    this.encoded.addComponent(new CON_SPEC(2, publicationInfo));
    if (this.certId != null) {
      this.encoded.addComponent(new CON_SPEC(3, this.certId));
    }
  }
  
  private void parseTemplate(ASN1Object object)
    throws CodingException
  {
    
      if (!(object instanceof SEQUENCE)) {
        throw new CodingException("The template is not a SEQUENCE.");
      }
    // Only the cache is taken from the object. certReqId, keyEscrow and the publication state keep
    // their current values and are not read from it.
    this.encoded = ((SEQUENCE)object);
    this.modified = false;
    this.userPublicKey = null;
    this.keyUsage = null;
    this.popoSigningKey = null;
    this.certId = null;
  }
}
