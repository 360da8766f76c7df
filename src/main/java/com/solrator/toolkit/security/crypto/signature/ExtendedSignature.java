package com.solrator.toolkit.security.crypto.signature;

/**
 * This interface allows users of the Entrust JCA/JCE provider to access the digest
 * value generated as part of signing or verification operation using the
 * <code>java.security.Signature</code> API.
 */

public interface ExtendedSignature {

  /**
   *
   * Get the Digest created during the last signing or verification operation.
   *
   * @return
   *    <ul>
   *    <li> The digest value if a signing or verification operation has
   *         been successfully completed.
   *    <li> null if a signing or verification operation has not been
   *         completed
   *    </ul>
   */
  byte[] getDigest();
}
