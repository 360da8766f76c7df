/*
 * Holds one attribute as an object identifier paired with an arbitrary ASN.1 value. It is either
 * built directly or decoded from a two-element SEQUENCE, and it encodes back into that same
 * SEQUENCE shape. The value is kept as an undecoded ASN1Object, so callers or subclasses interpret
 * it.
 */
package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class AttributeTypeAndValue implements ASN1Type {

   protected ObjectID m_type;
   protected ASN1Object m_value;

   /**
    * Leaves both fields null for a subclass to fill in itself.
    */
   protected AttributeTypeAndValue() {
   }

   public AttributeTypeAndValue(ObjectID type, ASN1Object value) {
      if (type == null)
         throw new IllegalArgumentException("'type' cannot be null");
      
      try {
         if (value == null)
            throw new IllegalArgumentException("'value' cannot be null");
      }
      catch (IllegalArgumentException e) {
         throw e;
      }
         
      m_type = type;
      m_value = value;
   }

   public AttributeTypeAndValue(ASN1Object obj) throws CodingException {
      decode(obj);
   }

   //
   // Getters.
   //

   public ObjectID getType() {
      return m_type;
   }
   
   public ASN1Object getValue() {
      return m_value;
   }

   //
   // ASN1Type interface.
   //

   public void decode(ASN1Object obj) throws CodingException {
      if (obj == null)
         throw new IllegalArgumentException("'obj' cannot be null");
      
      try {
         
         // Cast to a SEQUENCE.
         SEQUENCE seq;
         try {
            seq = (SEQUENCE)obj;
         }
         catch (Exception ex) {
            throw new CodingException("AttributeTypeAndValue must be a SEQUENCE");
         }
         
         // Exactly two components are accepted: the type first, then the value.
         int count = seq.countComponents();
         if (count < 2) throw new CodingException("not enough components");
         if (count > 2) throw new CodingException("too many components");
         int index = 0;

         // Decode the necessary components.
         try {
            m_type = (ObjectID)seq.getComponentAt(index++);
         }
         catch (Exception ex) {
            throw new CodingException("'type' must be an ObjectID");
         }
         // The value is stored without any check of its ASN.1 type, so any element decodes here.
         m_value = seq.getComponentAt(index++);
      }
      catch (Exception ex) {
         // Every failure above, including the CodingExceptions thrown inside, is rewrapped. A
         // non-SEQUENCE input therefore yields "AttributeTypeAndValue decode error -
         // AttributeTypeAndValue must be a SEQUENCE".
         throw new CodingException("AttributeTypeAndValue decode error - " + ex.getMessage());         
      }
   }
   
   public ASN1Object toASN1Object() {
      SEQUENCE seq = new SEQUENCE();
      seq.addComponent(m_type);
      seq.addComponent(m_value);
      
      return seq;
   }

   public String toString() {
      return ASN1.print(toASN1Object());
   }
   
}
