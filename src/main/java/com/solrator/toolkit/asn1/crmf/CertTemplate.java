/*
 * Describes the requested contents of a certificate. Every field is optional and sits in its own
 * context-specific tag from 0 to 9. decode clears all fields, then walks the components in any
 * order and dispatches on the tag, feeding each value through the same setters callers use, so
 * their checks also apply to decoded data. toASN1Object writes only the fields that are set, in
 * ascending tag order, tagging most implicitly and the two Name fields explicitly. A version of -1
 * or a null reference marks an unset field, while the extension set is never null and is left out
 * when empty.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.PublicKeyInfo;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.PublicKey;

public class CertTemplate implements ASN1Type {
   
   // Version modifiers.
   public static final int version_v1 = 0;
   public static final int version_v2 = 1;
   public static final int version_v3 = 2;
   
   // Field tags.
   private static final byte TAG_VERSION = 0;
   private static final byte TAG_SERIAL_NUMBER = 1;
   private static final byte TAG_SIGNING_ALG = 2;
   private static final byte TAG_ISSUER = 3;
   private static final byte TAG_VALIDITY = 4;
   private static final byte TAG_SUBJECT = 5;
   private static final byte TAG_PUBLIC_KEY = 6;
   private static final byte TAG_ISSUER_UID = 7;
   private static final byte TAG_SUBJECT_UID = 8;
   private static final byte TAG_EXTENSIONS = 9;
   
   // Fields.
   private int version;
   private BigInteger serialNumber;
   private AlgorithmID signingAlg;
   private Name issuer;
   private OptionalValidity validity;
   private Name subject;
   /**
    * Stored as a java.security.PublicKey and converted to and from its DER SubjectPublicKeyInfo
    * form only when encoding or decoding.
    */
   private PublicKey publicKey;
   /**
    * Unique IDs are kept as text with one '0' or '1' character per bit, the form
    * BIT_STRING.getBinaryString yields during decode.
    */
   private String issuerUID;
   private String subjectUID;
   /**
    * The constructor, decode and setExtensions each install an empty set in place of null, and
    * toASN1Object and addExtension call this field directly.
    */
   private X509Extensions extensions;
   
   public CertTemplate() {
      // -1 marks the version as absent, so toASN1Object omits tag 0; any other value, such as
      // version_v3 (2), is written as-is.
      this.version = -1;
      this.extensions = new X509Extensions();
   }

   public CertTemplate(ASN1Object obj) throws CodingException {
      decode(obj);
   }

   //
   // Setters.
   //

   public void setVersion(int version) {
      this.version = version;
   }
   public void setSerialNumber(BigInteger serialNumber) {
      this.serialNumber = serialNumber;
   }
   public void setSigningAlg(AlgorithmID signingAlg) {
      this.signingAlg = signingAlg;
   }
   public void setIssuer(Name Issuer) {
      this.issuer = Issuer;
   }
   public void setValidity(OptionalValidity validity) {
      this.validity = validity;
   }
   public void setSubject(Name subject) {
      this.subject = subject;
   }
   public void setPublicKey(PublicKey publicKey) {
      try {
         // The key's encoding is parsed as DER only to check that it is well-formed, and the parse
         // result is discarded. Any failure, including a null key, becomes an
         // IllegalArgumentException.
         DerCoder.decode(publicKey.getEncoded());
      }
      catch (Exception ex) {
         throw new IllegalArgumentException("CertTemplate - invalid 'publicKey': " + ex.getMessage());
      }
      this.publicKey = publicKey;
   }
   public void setIssuerUID(String issuerUID) {
      try {
         // Only '0' and '1' characters are allowed, so "1011" is accepted and "10a1" is rejected.
         if (!isBinaryString(issuerUID)) 
            throw new IllegalArgumentException("CertTemplate - 'issuerUID' must be a binary string");
      }
      catch (IllegalArgumentException ex) {
         throw ex;
      }
      
      this.issuerUID = issuerUID;
   }
   public void setSubjectUID(String subjectUID) {
      try {
         if (!isBinaryString(subjectUID)) 
            throw new IllegalArgumentException("CertTemplate - 'subjectUID' must be a binary string");
      }
      catch (IllegalArgumentException ex) {
         throw ex;
      }
      
      this.subjectUID = subjectUID;
   }
   public void setExtensions(X509Extensions extensions) {
      try {
         // Null resets the field to an empty set rather than storing null, keeping the non-null
         // rule that encoding depends on.
         if (extensions == null) {
            this.extensions = new X509Extensions();
            return;
         }
      }
      catch (Exception ex) {
         throw ex;
      }
         
      try {
         // A trial encoding checks that the set can be written; its result is discarded.
         extensions.toASN1Object();
      }
      catch (Exception ex) {
         throw new IllegalArgumentException("CertTemplate - invalid 'extensions': " + ex.getMessage());
      }
      this.extensions = extensions;
   }
   public void addExtension(V3Extension extension) throws X509ExtensionException {
      // The extension is already in the set when the check runs, and a failed check removes it
      // again.
      extensions.addExtension(extension);
      try {
         extensions.toASN1Object();
      }
      catch (Exception ex) {
         extensions.removeExtension(extension.getObjectID());
         throw new IllegalArgumentException("CertTemplate - invalid 'extension': " + ex.getMessage());
      }
   }

   
   //
   // Getters.
   //
   
   public int getVersion() { 
      return version;
   }
   public BigInteger getSerialNumber() {
      return serialNumber;
   }
   public AlgorithmID getSigningAlg() {
      return signingAlg;
   }
   public Name getIssuer() {
      return issuer;
   }
   public OptionalValidity getValidity() {
      return validity;
   }
   public Name getSubject() {
      return subject;
   }
   public PublicKey getPublicKey() {
      return publicKey;
   }
   public String getIssuerUID() {
      return issuerUID;
   }
   public String getSubjectUID() {
      return subjectUID;
   }
   public X509Extensions getExtensions() {
      return extensions;
   }
   public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
      return extensions.getExtension(oid);
   }
   
   //
   // ASN1Type interface.
   //

   public void decode(ASN1Object obj) throws CodingException {
      
      // Null out the fields.
      this.version = -1;
      this.serialNumber = null;
      this.signingAlg = null;
      this.issuer = null;
      this.validity = null;
      this.subject = null;
      this.publicKey = null;
      this.issuerUID = null;
      this.subjectUID = null;
      // Every field is reset first because any component may be absent, so a reused object keeps
      // no values from an earlier decode.
      this.extensions = new X509Extensions();
      
      CON_SPEC f = null;
      
      try {
         
         // Cast the ASN1Object to a SEQUENCE.
         SEQUENCE seq;
         try {
            seq = (SEQUENCE)obj;
         }
         catch (Exception ex) {
            throw new CodingException("must be a SEQUENCE");
         }
         int count = seq.countComponents();
         try {
            if (count < 0) throw new CodingException("not enough components");
         }
         catch (Exception ex) {
            throw(ex);
         }
         try {
            // Ten matches the number of distinct tags; a repeated tag is not rejected, and the
            // later component overwrites the earlier one.
            if (count > 10) throw new CodingException("too many components");
         }
         catch (Exception ex) {
            throw(ex);
         }
         
         // Decode the fields.
         for (int i = 0; i < count; i++) {
            f = null;
            
            // Cast the component to a CON_SPEC.
            try {
               // Every component must be a context-specific element; anything else fails this
               // cast.
               f = (CON_SPEC)seq.getComponentAt(i);
            }
            catch (Exception ex) {
               throw new CodingException("optional components must be CON_SPECs");
            }
            
            // Set the appropriate field.
            int tag = f.getAsnType().getTag();
            switch (tag) {
            case TAG_VERSION:
               try {
                  // An implicitly tagged field carries only the context tag, so the inner type
                  // must be forced before getValue can return the INTEGER.
                  f.forceImplicitlyTagged(ASN.INTEGER);
                  // The BigInteger is narrowed with intValue, so a decoded 2, for example, becomes
                  // version_v3.
                  setVersion(((BigInteger)((INTEGER)f.getValue()).getValue()).intValue());
               }
               catch (Exception ex) {
                  throw new CodingException("'version' must be an INTEGER");
               }
               break;
            case TAG_SERIAL_NUMBER:
               try {
                  f.forceImplicitlyTagged(ASN.INTEGER);
                  setSerialNumber((BigInteger)((INTEGER)f.getValue()).getValue());
               }
               catch (Exception ex) {
                  throw new CodingException("'serialNumber' must be an INTEGER");
               }
               break;
            case TAG_SIGNING_ALG:
               try {
                  f.forceImplicitlyTagged(ASN.SEQUENCE);
                  setSigningAlg(new AlgorithmID((ASN1Object)f.getValue()));
               }
               catch (Exception ex) {
                  throw new CodingException("'signingAlg': " + ex.getMessage());
               }
               break;
            case TAG_ISSUER:
               try {
                  // Read without forcing a type because the Name is explicitly tagged and keeps
                  // its own tag inside [3].
                  setIssuer(new Name((ASN1Object)f.getValue()));
               }
               catch (Exception ex) {
                  throw new CodingException("'issuer': " + ex.getMessage());
               }
               break;
            case TAG_VALIDITY:
               try {
                  f.forceImplicitlyTagged(ASN.SEQUENCE);
                  setValidity(new OptionalValidity((ASN1Object)f.getValue()));
               }
               catch (Exception ex) {
                  throw new CodingException("'validity': " + ex.getMessage());
               }
               break;
            case TAG_SUBJECT:
               try {
                  setSubject(new Name((ASN1Object)f.getValue()));
               }
               catch (Exception ex) {
                  throw new CodingException("'subject': " + ex.getMessage());
               }
               break;
            case TAG_PUBLIC_KEY:
               try {
                  f.forceImplicitlyTagged(ASN.SEQUENCE);
                  // The SubjectPublicKeyInfo SEQUENCE is turned into a PublicKey, which
                  // setPublicKey then re-encodes and checks.
                  setPublicKey(PublicKeyInfo.getPublicKey((ASN1Object)f.getValue()));
               }
               catch (Exception ex) {
                  throw new CodingException("'publicKey': " + ex.getMessage());
               }
               break;
            case TAG_ISSUER_UID:
               try {
                  f.forceImplicitlyTagged(ASN.BIT_STRING);
                  // The BIT_STRING becomes its '0'/'1' text, which setIssuerUID then validates.
                  setIssuerUID(((BIT_STRING)f.getValue()).getBinaryString());
               }
               catch (Exception ex) {
                  throw new CodingException("'issuerUID' must be a BIT_STRING");
               }
               break;
            case TAG_SUBJECT_UID:
               try {
                  f.forceImplicitlyTagged(ASN.BIT_STRING);
                  setSubjectUID(((BIT_STRING)f.getValue()).getBinaryString());
               }
               catch (Exception ex) {
                 throw new CodingException("'subjectUID' must be a BIT_STRING");
               }
               break;
            case TAG_EXTENSIONS:
               try {
                  f.forceImplicitlyTagged(ASN.SEQUENCE);
                  // Going through setExtensions means a decoded set must also pass a trial
                  // encoding.
                  setExtensions(new X509Extensions((ASN1Object)f.getValue()));
               }
               catch (Exception ex) {
                  throw new CodingException("'extensions': " + ex.getMessage());
               }
               break;
            default:
               // Unknown tags are rejected; a [10] component, for example, fails with "invalid
               // component tag '10'" and then gains the prefix below.
               throw new CodingException("invalid component tag '" + tag + "'");
            }
         }
      }
      catch (CodingException ex) {
         // Only CodingException is caught here; the per-field handlers convert their own failures
         // into one, so each gains this prefix.
         throw new CodingException("CertTemplate decode failed - " + ex.getMessage());
      }
   }
   
   public ASN1Object toASN1Object() {
      SEQUENCE seq = new SEQUENCE();
      
      // Add the optional components.
      try {
         // The true flag requests implicit tagging, which replaces the INTEGER tag with [0];
         // decode forces the type back when reading.
         if (version != -1) seq.addComponent(new CON_SPEC(TAG_VERSION, new INTEGER(version), true));
      }
      catch (Exception ex) {
         throw ex;
      }
      try {
         if (serialNumber != null) seq.addComponent(new CON_SPEC(TAG_SERIAL_NUMBER, new INTEGER(serialNumber), true));
      }
      catch (Exception ex) {
         throw ex;
      }
      try {
         if (signingAlg != null) seq.addComponent(new CON_SPEC(TAG_SIGNING_ALG, signingAlg.toASN1Object(), true));
      }
      catch (Exception ex) {
         throw ex;
      }
      try {
         // Without the implicit flag the Name is wrapped in an explicit [3] tag, which lets decode
         // read it without forcing a type.
         if (issuer != null) seq.addComponent(new CON_SPEC(TAG_ISSUER, issuer.toASN1Object()));
      }
      catch (Exception ex) {
         throw ex;
      }
      try {
         if (validity != null) seq.addComponent(new CON_SPEC(TAG_VALIDITY, validity.toASN1Object(), true));
      }
      catch (Exception ex) {
         throw ex;
      }
      try {
         if (subject != null) seq.addComponent(new CON_SPEC(TAG_SUBJECT, subject.toASN1Object()));
      }
      catch (Exception ex) {
         throw ex;
      }
      try {
         // The key's encoding is parsed back into an ASN.1 structure so it can be placed inside
         // the [6] tag.
         if (publicKey != null) seq.addComponent(new CON_SPEC(TAG_PUBLIC_KEY, DerCoder.decode(publicKey.getEncoded()), true));
      }
      catch (Exception ex) {}
      try {
         if (issuerUID != null) seq.addComponent(new CON_SPEC(TAG_ISSUER_UID, new BIT_STRING(issuerUID), true));
      }
      catch (Exception ex) {
         throw ex;
      }
      try {
         if (subjectUID != null) seq.addComponent(new CON_SPEC(TAG_SUBJECT_UID, new BIT_STRING(subjectUID), true));
      }
      catch (Exception ex) {
         throw ex;
      }
      try {
         // An empty extension set is omitted. An encoding failure raises an exception.
         if (extensions.countExtensions() != 0)
            seq.addComponent(new CON_SPEC(TAG_EXTENSIONS, extensions.toASN1Object(), true));
      }
      catch (Exception ex) {
         // Rethrown as an unchecked IllegalStateException because toASN1Object declares no checked
         // exceptions.
         throw new IllegalStateException("CertTemplate - cannot encode 'extensions': " + ex.getMessage());
      }
      
      return seq;
   }

   public String toString() {
      try {
         return ASN1.print(toASN1Object());
      }
      catch (Exception ex) {
         // Encoding failures, such as an extension set that cannot be written, are reported in the
         // returned text instead of thrown.
         return "CertTemplate - conversion error:" + ex.getMessage();
      }
   }
   
   //
   // Private helpers.
   //

   private boolean isBinaryString(String bn) {  
      try {
         // An empty string passes because the loop never runs.
         for (int x=0; x<bn.length(); x++)
            try {
               if ((bn.charAt(x) != '0')&&(bn.charAt(x) != '1')) return false;
            }
            catch (IllegalArgumentException ex) {
               throw ex;
            }
      }
      catch (IllegalArgumentException ex) {
         throw ex;
      }
      
      return true;
   }
  
}
