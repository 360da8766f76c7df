/*
 * Passes 8 and the name "IV" to IvParameterBase and adds nothing else.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class IvParameters extends IvParameterBase {
   public IvParameters() {
      super(8, "IV");
   }
}
