/*
 * Abstract padding step: subclasses fill a buffer from a position in pad and locate the data end
 * in unpad.
 */
package com.solrator.toolkit.security.crypto.cipher;

import javax.crypto.BadPaddingException;

public abstract class PaddingMechanism {
   PaddingMechanism() {
   }

   abstract void pad(byte[] buffer, int position);

   abstract int unpad(byte[] buffer) throws BadPaddingException;
}
