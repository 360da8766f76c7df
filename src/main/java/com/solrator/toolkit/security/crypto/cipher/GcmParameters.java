package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.ByteArray;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;

/**
 * AlgorithmParameters of AES-GCM, encoded as in RFC 5084:
 * GCMParameters ::= SEQUENCE { aes-nonce OCTET STRING, aes-ICVlen INTEGER DEFAULT 12 }.
 */
public final class GcmParameters extends AlgorithmParametersSpi {

   /**
    * This is RFC 5084's DEFAULT of 12 bytes, not GcmParameterSpec's 16, so a decoded sequence
    * without an ICV length gets a 12-byte tag.
    */
   private static final int DEFAULT_TAG_LENGTH = 12;

   private GcmParameterSpec spec;

   @Override
   protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
      try {
         this.spec = new GcmParameterSpec(paramSpec, true);
      } catch (ClassCastException e) {
         // Any spec type other than these two ends up here.
         throw new InvalidParameterSpecException("GCM parameters take a " + GCMParameterSpec.class.getName() + " or a " + GcmParameterSpec.class.getName());
      }
      // The encoding needs an IV, so a spec that would have its IV generated on encryption is
      // refused.
      if (this.spec.getIv() == null) {
         throw new InvalidParameterSpecException("The GCM parameters need an IV");
      }
   }

   @Override
   protected void engineInit(byte[] params) throws IOException {
      try {
         ASN1Object seq = DerCoder.decode(params);
         // It takes one or two components, the first an OCTET STRING. The second is checked only
         // by the cast below.
         if (!seq.isA(ASN.SEQUENCE) || seq.countComponents() < 1 || seq.countComponents() > 2 || !seq.getComponentAt(0).isA(ASN.OCTET_STRING)) {
            throw new IOException("GCMParameters must be a SEQUENCE of an OCTET STRING and an optional INTEGER");
         }
         int tagLength = DEFAULT_TAG_LENGTH;
         if (seq.countComponents() == 2) {
            // intValue keeps only the low 32 bits of an INTEGER too large for an int.
            tagLength = ((BigInteger) seq.getComponentAt(1).getValue()).intValue();
         }
         this.spec = new GcmParameterSpec((byte[]) seq.getComponentAt(0).getValue(), tagLength);
      } catch (CodingException e) {
         throw new IOException("DER decoding error: " + e.getMessage());
      } catch (ClassCastException e) {
         throw new IOException("The ICV length of GCMParameters must be an INTEGER");
      }
   }

   @Override
   protected void engineInit(byte[] params, String format) throws IOException {
      // The format is ignored; only DER is read.
      engineInit(params);
   }

   @Override
   protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
      // A request for AlgorithmParameterSpec itself also passes here and gets the JDK form.
      if (paramSpec.isAssignableFrom(GCMParameterSpec.class)) {
         return paramSpec.cast(this.spec.toAlgorithmParameterSpec());
      }
      if (paramSpec.isAssignableFrom(GcmParameterSpec.class)) {
         // A new spec is returned, so the caller cannot change this one.
         return paramSpec.cast(new GcmParameterSpec(this.spec.getIv(), this.spec.getAtLengthBytes()));
      }
      throw new InvalidParameterSpecException("GCM parameters can be given as " + GCMParameterSpec.class.getName() + " or " + GcmParameterSpec.class.getName());
   }

   @Override
   protected byte[] engineGetEncoded() {
      SEQUENCE seq = new SEQUENCE();
      seq.addComponent(new OCTET_STRING(this.spec.getIv()));
      // DER leaves out a component equal to its DEFAULT, so a 12-byte length is never written.
      if (this.spec.getAtLengthBytes() != DEFAULT_TAG_LENGTH) {
         seq.addComponent(new INTEGER(this.spec.getAtLengthBytes()));
      }
      return DerCoder.encode(seq);
   }

   @Override
   protected byte[] engineGetEncoded(String format) {
      return engineGetEncoded();
   }

   @Override
   protected String engineToString() {
      return "GCM iv: " + new ByteArray(this.spec.getIv()).toHexString() + ", tag length: " + this.spec.getAtLengthBytes();
   }
}
