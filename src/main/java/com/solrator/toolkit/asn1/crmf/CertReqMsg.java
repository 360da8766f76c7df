/*
 * Models a certificate request message: a required CertRequest, an optional ProofOfPossession and
 * a list of registration attributes, each an AttributeTypeAndValue. Messages are assembled through
 * the constructor, setPOP and addRegInfo, or decoded from a SEQUENCE. decode routes every
 * attribute through addRegInfo, so both paths store the same kinds of object. toASN1Object writes
 * the request first, then the proof if present, then the attributes inside one inner SEQUENCE.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.crmf.regInfo.CertReq;
import com.solrator.toolkit.asn1.crmf.regInfo.UTF8Pairs;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

public class CertReqMsg implements ASN1Type {

   private CertRequest certReq;
   private ProofOfPossession pop;
   /**
    * Keeps attributes in insertion order; an entry with a recognised type is held as the UTF8Pairs
    * or CertReq object that addRegInfo built.
    */
   private Vector regInfos;
   
   public CertReqMsg(CertRequest certReq) {
      if (certReq == null)
         throw new IllegalArgumentException("CertReqMsg - 'certReq' cannot be null");

      this.certReq = certReq;
      this.regInfos = new Vector();
   }

   public CertReqMsg(ASN1Object obj) throws CodingException {
      decode(obj);
   }

   //
   // Getters.
   //
   
   public CertRequest getCertReq() {
      return certReq;
   }

   public ProofOfPossession getPOP() {
      return pop;
   }

   public AttributeTypeAndValue[] getRegInfo() {
      // Each call returns a new array sized to the list, so toArray fills it in place; changing
      // the array leaves the stored list unchanged.
      AttributeTypeAndValue[] atavs = new AttributeTypeAndValue[regInfos.size()];
      atavs = (AttributeTypeAndValue[])regInfos.toArray(atavs);
      return atavs;
   }
   
   
   //
   // Setters.
   //
   
   public void setPOP(ProofOfPossession pop) {
      this.pop = pop;
   }
   
   
   //
   // Methods.
   //

   public void removePop() {
      pop = null;
   }
   
   public int countRegInfos() {
      return regInfos.size();
   }
   
   public void addRegInfo(AttributeTypeAndValue regInfo) {
      
      try {
         // A null attribute is silently ignored rather than rejected.
         if (regInfo == null) return;
      }
      catch (Exception ex) {
         throw ex;
      }
      
      // Decode 'value' if 'type' is known.
      ObjectID type = regInfo.getType();
      try {
         // Recognised types are rebuilt by re-decoding the attribute's own encoding, so a
         // malformed value is rejected when added; any other type is stored as given.
         if (type.equals(UTF8Pairs.oid))
            regInfo = new UTF8Pairs(regInfo.toASN1Object());
         else if (type.equals(CertReq.oid))
            regInfo = new CertReq(regInfo.toASN1Object());
      }
      catch (Exception ex) {
         throw new IllegalArgumentException("CertReqMsg - regInfo has an invalid 'value' for its 'type'");
      }
                  
      regInfos.add(regInfo);
   }

   
   //
   // ASN1Type interface.
   //
   
   public void decode(ASN1Object obj) throws CodingException {
      
      // Null out the optional fields.
      pop = null;
      // Replacing the list and clearing pop keep a reused object from carrying attributes or a
      // proof over from an earlier decode.
      regInfos = new Vector();
      
      try {
         
         // Cast object to SEQUENCE.
         SEQUENCE seq;
         try {
            seq = (SEQUENCE)obj;
         }
         catch (Exception ex) {
            throw new CodingException("must be a SEQUENCE");
         }
         
         // Check sequence count.
         int count = seq.countComponents();
         try {
            if (count < 1) throw new CodingException("not enough components");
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
            certReq = new CertRequest(seq.getComponentAt(index++));
         }
         catch (Exception ex) {
            throw new CodingException("'certReq': " + ex.getMessage());
         }
         
         // Decode the optional fields.
         while (index < count) {
            // After the required certReq, up to two optional components follow, and each is
            // classified by its tag rather than its position.
            ASN1Object comp = seq.getComponentAt(index);

            // Context-specific component: 'pop'.
            try {
               // A context-specific component counts as the proof only while none has been read,
               // so a second one falls through to the invalid-component error.
               if ((comp.getAsnType().getTagClass() == ASN.CONTEXT_SPECIFIC)&&(pop == null)) {
                  try {
                     pop = new ProofOfPossession(comp);
                     index++;
                  }
                  catch (Exception ex) {
                     throw new CodingException("'pop': " + ex.getMessage());
                  }
               }
               
               // SEQUENCE component: 'regInfo'; decoding ends after it.
               else if ((comp.isA(ASN.SEQUENCE))&&(regInfos.isEmpty())) {
                  
                  // Check regInfo count.
                  int count2 = comp.countComponents();
                  // The attribute list must hold at least one entry, which matches toASN1Object
                  // leaving the list out when it is empty.
                  try {
                     if (count2 < 1) throw new CodingException("'regInfo' must contain at least one component");
                  }
                  catch (Exception ex) {
                     throw(ex);
                  }
                  
                  try {
                     for (int i=0; i<count2; i++) {
                        ASN1Object att = comp.getComponentAt(i);
                        addRegInfo(new AttributeTypeAndValue(att));
                     }
                  }
                  catch (Exception ex) {
                     throw new CodingException("'regInfo': " + ex.getMessage());
                  }
                  
                  // Because decoding stops here, a proof must come before the attribute list to be
                  // read.
                  return;
               }
               else
                  throw new CodingException("invalid optional component");
            }
            catch (Exception ex) {
               throw ex;
            }               
         }
      }
      catch (Exception ex) {
         // Nested errors keep their prefixes. A bad request ID, for example, yields "CertReqMsg
         // not coded properly - 'certReq': CertRequest not coded properly - 'certReqId' must be an
         // INTEGER".
         throw new CodingException("CertReqMsg not coded properly - " + ex.getMessage());
      }
   }

   public ASN1Object toASN1Object() {
      SEQUENCE seq = new SEQUENCE();

      // Add necessary components.
      try {
         seq.addComponent(certReq.toASN1Object());
         if (pop != null) seq.addComponent(pop.toASN1Object());
      }
      catch (IllegalArgumentException ex) {
         throw ex;
      }
      
      // Add optional components.
      int count = regInfos.size();
      // The inner attribute SEQUENCE is written only when non-empty, since decode rejects an empty
      // one.
      if (count > 0) {
         SEQUENCE seq2 = new SEQUENCE();
         try {
            for (int i=0; i<count; i++) {
               AttributeTypeAndValue regInfo = (AttributeTypeAndValue)regInfos.get(i);
               seq2.addComponent(regInfo.toASN1Object());
            }
         }
         catch (IllegalArgumentException ex) {
            throw ex;
         }
         seq.addComponent(seq2);
      }
      
      return seq;
   }
   
   public String toString() {
      return ASN1.print(toASN1Object());
   }

}
