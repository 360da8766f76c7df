package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.pkcs11.SymmetricKeyType;

/**
 * Any mode other than CBC falls through to the ECB code, whatever the padding.
 */
final class A extends BlockCipherBase {

  A() {
    super(8, SymmetricKeyType.DES3);
  }

  // PKCS#11 mechanisms: CKM_DES3_CBC_PAD, CKM_DES3_CBC, CKM_DES3_ECB
  @Override
  long getMechanismCode() {
    // Only CBC with PKCS5 padding gets the padding mechanism. CBC with any other padding gets
    // plain CBC.
    if (mode == BlockMode.CBC) {
      if (padding == PaddingScheme.PKCS5) {
        return 310L;
      } else {
        return 307L;
      }
    } else {
      return 306L;
    }
  }
}
