/*
 * Pairs a request identifier with a CertTemplate and optional Controls, encoded as a SEQUENCE of
 * an INTEGER, the template and, when set, the controls. decode accepts two or three components,
 * reads them in that fixed order and hands the template and controls to their own decoders.
 */
package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

public class CertRequest implements ASN1Type {

   /**
    * The public constructor rejects null for this field and the template, while controls may stay
    * null.
    */
   private BigInteger certReqId;
   private CertTemplate certTemplate;
   private Controls controls;
   
   public CertRequest(BigInteger certReqId, CertTemplate certTemplate) {
      if (certReqId == null)
         throw new IllegalArgumentException("CertRequest - 'certReqId' cannot be null");
      try {
         if (certTemplate == null)
            throw new IllegalArgumentException("CertRequest - 'certTemplate' cannot be null");
      }
      catch (IllegalArgumentException ex) {
         throw ex;
      }
      
      this.certReqId = certReqId;
      this.certTemplate = certTemplate;
   }

   public CertRequest(ASN1Object obj) throws CodingException {
      decode(obj);
   }

   //
   // Getters.
   //

   public BigInteger getCertReqId() {
      return certReqId;
   }

   public CertTemplate getCertTemplate() {
      return certTemplate;
   }

   public Controls getControls() {
      return controls;
   }
   
   
   //
   // Setters.
   //

   public void setControls(Controls controls) {
      this.controls = controls;
   }

   
   //
   // ASN1Type interface.
   //
   
   public void decode(ASN1Object obj) throws CodingException {

      // Null out the optional fields.
      controls = null;
      
      // Clearing controls first means a reused object, decoded from a two-component SEQUENCE,
      // keeps no controls from an earlier decode.
      try {
         
         // Cast the ASN1Object to a SEQUENCE.
         SEQUENCE seq;
         try {
            seq = (SEQUENCE)obj;
         }
         catch (Exception ex) {
            throw new CodingException("must ba a SEQUENCE");
         }
           
         // Check the sequence count.
         int count = seq.countComponents();
         try {
            if (count < 2) throw new CodingException("not enough components");
         }
         catch (Exception ex) {
            throw(ex);
         }
         try {
            if (count > 3) throw new CodingException("too many components");
         }
         catch (Exception ex) {
            throw(ex);
         }
         int index = 0;
         
         // Decode the necessary fields.
         try {
            // The INTEGER's value is taken as a BigInteger, so identifiers of any size decode
            // without narrowing.
            certReqId = (BigInteger)((INTEGER)seq.getComponentAt(index++)).getValue();
         }
         catch (Exception ex) {
            throw new CodingException("'certReqId' must be an INTEGER");
         }
         try {
            certTemplate = new CertTemplate(seq.getComponentAt(index++));
         }
         catch (Exception ex) {
            throw new CodingException("'certTemplate': " + ex.getMessage());
         }
         
         // Decode the optional fields.
         if (count > 2) {
            try {
               controls = new Controls(seq.getComponentAt(index++));
            }
            catch (Exception ex) {
               throw new CodingException("'controls': " + ex.getMessage());
            }
         }
      }
      catch (Exception ex) {
         // Every failure gets this prefix, including the count checks; a one-element SEQUENCE, for
         // example, gives "CertRequest not coded properly - not enough components".
         throw new CodingException("CertRequest not coded properly - " + ex.getMessage());
      }
   }

   public ASN1Object toASN1Object() {
      SEQUENCE seq = new SEQUENCE();
      
      // Add the necessary fields.
      try {
         // Components are written in the order decode reads them: identifier, template, then
         // controls if set.
         seq.addComponent(new INTEGER(certReqId));
         seq.addComponent(certTemplate.toASN1Object());
         
         // Add the optional fields.
         if (controls != null) seq.addComponent(controls.toASN1Object());
      }
      catch (IllegalArgumentException ex) {
         throw ex;
      }
      
      return seq;
   }

   public String toString() {
      return ASN1.print(toASN1Object());
   }

}
