/*
 * Registers AES with the symmetric block cipher base, using a 16-byte block and two class names
 * handed to the superclass. The nested subclasses fix mode and padding to CBC/PKCS5Padding or
 * GCM/NoPadding, and they refuse any later attempt to change either.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class AesCipher extends SymmetricBlockCipher {

   public AesCipher() {
      // The block size is 16 bytes; the two class-name strings are passed on unchanged to
      // SymmetricBlockCipher.
      super(16, "AES", "com.solrator.toolkit.security.crypto.cipher.C", "com.solrator.toolkit.security.crypto.cipher.z");
   }

   public static final class CBCPKCS5Padding extends AesCipher {

      public CBCPKCS5Padding() {
         // Mode and padding are set after the superclass constructor runs, so they replace
         // whatever defaults it chose.
         this.mode = "CBC";
         this.padding = "PKCS5Padding";
      }

      @Override
      protected final void engineSetMode(String mode) throws NoSuchAlgorithmException {
         // Mode is fixed by this class, so every setMode call fails, even one asking for CBC.
         throw new NoSuchAlgorithmException(this.cbcUnsupportedMessage());
      }

      @Override
      protected void engineSetPadding(String padding) throws NoSuchPaddingException {
         throw new NoSuchPaddingException(this.cbcUnsupportedMessage());
      }

      String cbcUnsupportedMessage() {
         return "Unsupported algorithm name; only algorithm names of the form \"algorithm/mode/padding\" are supported, algorithm names of the form \"algorithm\", \"algorithm/mode\", and  \"algorithm//padding\" are not supported";
      }
   }

   public static final class GcmNoPadding extends AesCipher {

      public GcmNoPadding() {
         // GCM with NoPadding is fixed here; both setters below always throw, like those of
         // CBCPKCS5Padding.
         this.mode = "GCM";
         this.padding = "NoPadding";
      }

      @Override
      protected final void engineSetMode(String mode) throws NoSuchAlgorithmException {
         throw new NoSuchAlgorithmException(this.gcmUnsupportedMessage());
      }

      @Override
      protected void engineSetPadding(String padding) throws NoSuchPaddingException {
         throw new NoSuchPaddingException(this.gcmUnsupportedMessage());
      }

      String gcmUnsupportedMessage() {
         return "Unsupported algorithm name; only algorithm names of the form \"algorithm/mode/padding\" are supported, algorithm names of the form \"algorithm\", \"algorithm/mode\", and  \"algorithm//padding\" are not supported";
      }
   }
}
