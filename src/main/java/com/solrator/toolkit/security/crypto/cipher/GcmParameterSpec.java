package com.solrator.toolkit.security.crypto.cipher;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.GCMParameterSpec;

/**
 * Parameters of GCM (NIST SP 800-38D): the IV and the length of the authentication tag, both in
 * bytes. Without an IV, encryption generates one of getIvLengthBytes() bytes and sets it here.
 */
public final class GcmParameterSpec implements AlgorithmParameterSpec {

   /** 96-bit IVs and 128-bit tags, as SP 800-38D recommends. */
   private static final int DEFAULT_IV_LENGTH = 12;
   private static final int DEFAULT_TAG_LENGTH = 16;

   private byte[] iv;
   private int ivLength = DEFAULT_IV_LENGTH;
   private int tagLength = DEFAULT_TAG_LENGTH;

   /** No IV (one is generated on encryption) and a 16-byte tag. */
   public GcmParameterSpec() {
   }

   /**
    * The IV is copied and also sets the IV length. The tag length is in bytes, for example 16 for
    * a 128-bit tag.
    */
   public GcmParameterSpec(byte[] iv, int tagLengthBytes) {
      setIv(iv);
      this.tagLength = tagLengthBytes;
   }

   /**
    * Takes the parameters from this class or from the JDK's GCMParameterSpec (whose tag length is
    * in bits).
    *
    * @exception ClassCastException for any other type of parameters
    */
   GcmParameterSpec(AlgorithmParameterSpec params, boolean forEncryption) {
      if (params instanceof GcmParameterSpec) {
         GcmParameterSpec other = (GcmParameterSpec) params;
         setIv(other.iv);
         // The IV length is copied on its own, so a spec without an IV keeps the length an IV will
         // be generated with.
         this.ivLength = other.ivLength;
         this.tagLength = other.tagLength;
      } else {
         GCMParameterSpec jdkSpec = (GCMParameterSpec) params;
         setIv(jdkSpec.getIV());
         // The JDK gives the tag length in bits, so 128 bits become 16 bytes.
         this.tagLength = jdkSpec.getTLen() / 8;
      }
   }

   public byte[] getIv() {
      return this.iv == null ? null : this.iv.clone();
   }

   public void setIv(byte[] iv) {
      this.iv = iv == null ? null : iv.clone();
      if (iv != null) {
         // A null IV keeps the previous IV length, which is how a generated IV gets
         // getIvLengthBytes() bytes.
         this.ivLength = iv.length;
      }
   }

   public int getIvLengthBytes() {
      return this.ivLength;
   }

   public int getAtLengthBytes() {
      return this.tagLength;
   }

   /** @return the same parameters as the JDK's GCMParameterSpec */
   public AlgorithmParameterSpec toAlgorithmParameterSpec() {
      // Bytes go back to bits here: 16 bytes give 128.
      return new GCMParameterSpec(this.tagLength * 8, this.iv);
   }
}
