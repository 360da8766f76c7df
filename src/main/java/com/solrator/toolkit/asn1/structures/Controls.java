/*
 * Assembles a Controls sequence from four optional registration controls, each emitted as SEQUENCE
 * { OID, value }. Setters record values and mark the object modified. toASN1Object rebuilds from
 * those fields only when there is no cached SEQUENCE or a setter has run; otherwise it returns the
 * cached one. A Controls created from an ASN1Object keeps that SEQUENCE verbatim as the cache
 * without reading it into the fields, so its getters report defaults.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.security.rsa.RSAPublicKey;

import java.security.PublicKey;

/*
   Controls ::= SEQUENCE SIZE(1..MAX) OF AttributeTypeAndValue

   AttributeTypeAndValue ::= SEQUENCE {
                             type         OBJECT IDENTIFIER,
                             value        ANY } */

public class Controls {

  private SEQUENCE template;
  private boolean modified;

  // implicit fields
  private int publicationInfo = -1; // -1,0,1 unknown,false,true
  private int archiveKey = -1; // -1,0,1 unknown,false,true
  private PublicKey protocolEncryptionKey; // just the public key

  private GeneralName oldCertIdIssuer;
  private INTEGER oldCertIdSerialNumber;

  public Controls() {}

  public Controls(ASN1Object template)
    throws CodingException {
    loadTemplate(template);
  }

  public ASN1Object toASN1Object()
    throws CodingException {
    if (template==null||modified) {
      buildSequence();
    }
    return template;
  }

  /*id-regCtrl-protocolEncrKey   OBJECT IDENTIFIER ::= { id-regCtrl 6}
  value: publicKeyinfo */
  public void setProtocolEncryptionKey(PublicKey pubKey) {
    modified = true;
    protocolEncryptionKey = pubKey;
  }

  public PublicKey getProtocolEncryptionKey() {
    return protocolEncryptionKey;
  }

  /*id-regCtrl-pkiPublicationInfo  OBJECT IDENTIFIER ::= { id-regCtrl 3}
  value PKIPublicationInfo*/
  public void setPublicationInfo(boolean doPublish) {
    modified = true;
    if (doPublish) {
      publicationInfo = 1;
    }
    else {
      publicationInfo = 0;
    }
  }

  /**
   * Returns false both when the flag was set to false and when it was never set; the -1 state
   * shows only in whether buildSequence emits the control. getArchiveKey behaves the same way.
   */
  public boolean getPublicationInfo() {
    if (publicationInfo==1) {
      return true;
    }
    return false;
  }

  /*id-regCtrl-pkiArchiveOptions     OBJECT IDENTIFIER ::= { id-regCtrl 4}
  value PKIArchiveOptions
  */
  public void setArchiveKey(boolean doArchive) {
    modified = true;
    if (doArchive) {
      archiveKey = 1;
    }
    else {
      archiveKey = 0;
    }
  }

  public boolean getArchiveKey() {
    if (archiveKey==1) {
      return true;
    }
    return false;
  }

  /*id-regCtrl-oldCertID        OBJECT IDENTIFIER ::= { id-regCtrl 5}
  CertId ::= SEQUENCE {
       issuer           GeneralName,
       serialNumber     INTEGER }  
  */
  public void setOldCertId(GeneralName issuer,INTEGER serialNumber) {
    modified = true;
    oldCertIdIssuer = issuer;
    oldCertIdSerialNumber = serialNumber;
  }

  public GeneralName getOldCertIdIssuer() {
    return oldCertIdIssuer;
  }

  public INTEGER getOldCertIdSerialNumber() {
    return oldCertIdSerialNumber;
  }

  /**
   * Starts a new SEQUENCE from the fields alone, so once a setter runs on a loaded Controls, the
   * loaded components are replaced rather than merged. Controls appear in a fixed order:
   * publication info, protocol key, archive options, old certificate ID.
   */
  private void buildSequence() throws CodingException {
    template = new SEQUENCE();
    // add the defined attributes
    if (publicationInfo!=-1) {
      SEQUENCE u = new SEQUENCE();
      u.addComponent(new ObjectID("1.3.6.1.5.5.7.5.1.3"));
      // fill pub info
      SEQUENCE v = new SEQUENCE();
      // The tri-state value is written as the single INTEGER inside a SEQUENCE, so false encodes
      // as 0 and true as 1.
      v.addComponent(new INTEGER(publicationInfo));
      u.addComponent(v);
      template.addComponent(u);
    }
    // add the protocol key
    if (protocolEncryptionKey!=null) {
      SEQUENCE u = new SEQUENCE();
      u.addComponent(new ObjectID("1.3.6.1.5.5.7.5.1.6"));
      // fill public key info
      SEQUENCE v = new SEQUENCE();
      SEQUENCE w = new SEQUENCE();
      w.addComponent(new ObjectID("1.2.840.113549.1.1.1"));
      w.addComponent(new NULL());
      v.addComponent(w);
      // The key must be an RSAPublicKey, or the cast throws ClassCastException. The BIT STRING at
      // index 1 of the key's own encoded SEQUENCE is paired with the fixed algorithm identifier
      // built above.
      v.addComponent((BIT_STRING)((SEQUENCE)((RSAPublicKey)protocolEncryptionKey).toASN1Object()).getComponentAt(1));
      u.addComponent(v);
      template.addComponent(u);

    }

    // add the archive attribute
    if (archiveKey!=-1) {
      SEQUENCE u = new SEQUENCE();
      u.addComponent(new ObjectID("1.3.6.1.5.5.7.5.1.4"));
      // fill archive info
      byte[] nb = new byte[1];
      if (archiveKey==1) {
        nb[0] = (byte)0xff;
      }
      else {
        nb[0] = (byte)0x0;
      }
      OCTET_STRING nbo = new OCTET_STRING(nb);
      // The archive flag becomes a one-byte OCTET STRING, 0xff for true and 0x00 for false, under
      // context tag 2.
      u.addComponent(new CON_SPEC(2,nbo,true));
      template.addComponent(u);
    }

    // add the old certificate ID
    if (oldCertIdIssuer!=null) {
      SEQUENCE u = new SEQUENCE();
      u.addComponent(new ObjectID("1.3.6.1.5.5.7.5.1.5"));
      // insert the attribute ...old cert ID
      SEQUENCE v = new SEQUENCE();
      v.addComponent(oldCertIdIssuer.toASN1Object());
      // Only the issuer is checked before this control is emitted; the serial number is added as
      // it was passed with that issuer to setOldCertId.
      v.addComponent(oldCertIdSerialNumber);
      u.addComponent(v);
      template.addComponent(u);
    }
  }

  /**
   * Anything other than a SEQUENCE is rejected with CodingException. On success the object becomes
   * the cache with modified false, so toASN1Object returns it unchanged until a setter runs.
   */
  private void loadTemplate(ASN1Object template)
    throws CodingException {
    if (template instanceof SEQUENCE) {
      this.template = (SEQUENCE)template;
      modified = false;
    }
    else {
      throw new CodingException("The template is not a SEQUENCE");
    }
  }

}
