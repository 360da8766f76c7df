/*
 * Builds the CertTemplate structure shown below from fields set one by one, and encodes it lazily.
 * Each setter stores its value and marks the object modified. toASN1Object rebuilds the SEQUENCE
 * only when none exists yet or a setter has run since the last build; otherwise it returns the
 * same cached SEQUENCE instance. Fields left null are omitted, and each present field is wrapped
 * in its context-specific tag. Getters return the stored objects themselves.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

/*
CertTemplate ::= SEQUENCE {
     version      [0] Version           OPTIONAL,
     serialNumber [1] INTEGER           OPTIONAL,
     signingAlg   [2] AlgorithmIdentif  OPTIONAL,
     issuer       [3] Name              OPTIONAL,
     validity     [4] OptionalValidity  OPTIONAL,
     subject      [5] Name              OPTIONAL,
     publicKey    [6] SubjectPublicKeyInfo OPTIONAL,
     issuerUID    [7] BIT STRING           OPTIONAL,
     subjectUID   [8] BIT STRING           OPTIONAL,
     extensions   [9] Extensions           OPTIONAL
     } */

public class CertTemplateCMP
  implements ASN1Type {

  /**
   * Cached encoding; null until the first toASN1Object call.
   */
  private SEQUENCE template;
  /**
   * Set by every setter and cleared at the end of buildSequence, so it tells toASN1Object whether
   * the cached SEQUENCE is out of date.
   */
  private boolean modified;

  private INTEGER version; // this is a tagged version
  private INTEGER serialNumber;
  private iaik.asn1.structures.AlgorithmID signingAlgorithm;
  private Name issuer;
  private Validity validity;
  private Name subject;
  private SubjectPublicKeyInfo publicKey;
  private BIT_STRING issuerUID;
  private BIT_STRING subjectUID;
  private SEQUENCE extensions;

  public void decode(ASN1Object asn1)
    throws CodingException {
  }

  /**
   * The cached SEQUENCE is returned as is, so a caller that edits it changes what later calls
   * return until the next setter forces a rebuild.
   */
  public ASN1Object toASN1Object()
    throws CodingException {
    if (template==null||modified) {
      buildSequence();
    }
    return template;
  }

  public void setVersion(INTEGER version) {
    this.version = version;
    modified = true;
  }

  public INTEGER getVersion() {
    return version;
  }

  public void setSerialNumber(INTEGER serialNumber) {
    this.serialNumber = serialNumber;
    modified = true;
  }

  public INTEGER getSerialNumber() {
    return serialNumber;
  }

  public void setSigningAlgorithm(iaik.asn1.structures.AlgorithmID signingAlgorithm) {
    this.signingAlgorithm = signingAlgorithm;
    modified = true;
  }

  public iaik.asn1.structures.AlgorithmID getSigningAlgorithm() {
    return signingAlgorithm;
  }

  public void setIssuer(Name issuer) {
    this.issuer = issuer;
    modified = true;
  }

  public Name getIssuer() {
    return issuer;
  }

  public void setValidity(Validity validity) {
    this.validity = validity;
    modified = true;
  }

  public Validity getValidity() {
    return validity;
  }

  public void setSubject(Name subject) {
    this.subject = subject;
    modified = true;
  }

  public Name getSubject() {
    return subject;
  }

  public void setPublicKey(SubjectPublicKeyInfo publicKey) {
    this.publicKey = publicKey;
    modified = true;
  }

  public SubjectPublicKeyInfo getPublicKey() {
    return publicKey;
  }

  public void setIssuerUID(BIT_STRING issuerUID) {
    this.issuerUID = issuerUID;
    modified = true;
  }

  public BIT_STRING getIssuerUID() {
    return issuerUID;
  }

  public void setSubjectUID(BIT_STRING subjectUID) {
    this.subjectUID = subjectUID;
    modified = true;
  }

  public BIT_STRING getSubjectUID() {
    return subjectUID;
  }

  public void setExtensions(SEQUENCE extensions) {
    this.extensions = extensions;
    modified = true;
  }

  public SEQUENCE getExtensions() {
    return extensions;
  }

  /**
   * Starts a fresh SEQUENCE and appends components in ascending tag order 0 to 9, which matches
   * the field order of the definition above. Structured fields (signing algorithm, names,
   * validity, public key) go through toASN1Object, while the INTEGER, BIT_STRING and SEQUENCE
   * fields are tagged directly. For example, with only serialNumber and subject set the result is
   * SEQUENCE { [1] serial, [5] subject }; with nothing set it is an empty SEQUENCE.
   */
  private void buildSequence() throws CodingException {
    template = new SEQUENCE();
    if (version!=null) {
      template.addComponent(new CON_SPEC(0,version,true));
    }
    if (serialNumber!=null) {
      template.addComponent(new CON_SPEC(1,serialNumber,true));
    }
    if (signingAlgorithm!=null) {
      template.addComponent(new CON_SPEC(2,signingAlgorithm.toASN1Object(),true));
    }
    if (issuer!=null) {
      template.addComponent(new CON_SPEC(3,issuer.toASN1Object(),true));
    }
    if (validity!=null) {
      template.addComponent(new CON_SPEC(4,validity.toASN1Object(),true));
    }
    if (subject!=null) {
      template.addComponent(new CON_SPEC(5,subject.toASN1Object(),true));
    }
    if (publicKey!=null) {
      template.addComponent(new CON_SPEC(6,publicKey.toASN1Object(),true));
    }
    if (issuerUID!=null) {
      template.addComponent(new CON_SPEC(7,issuerUID,true));
    }
    if (subjectUID!=null) {
      template.addComponent(new CON_SPEC(8,subjectUID,true));
    }
    if (extensions!=null) {
      template.addComponent(new CON_SPEC(9,extensions,true));
    }
    // Cleared only after every component was added. If a conversion throws CodingException,
    // modified stays true and the next toASN1Object call tries the build again.
    modified = false;
  }

}
