package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * The MessageDigestProvider is used to provide access to the message digest
 * of some content, computed with a given algorithm.
 */
interface MessageDigestProvider {
  /**
   * Gets the corresponding hash of already provided content.
   * @param alg the hash algorithm to use for computing the hash value.
   * @return the previously provided content's hash, according to the specified algorithm.
   * @throws NoSuchAlgorithmException If the given algorithm is not available.
   */
  public byte[] getMessageDigest(AlgorithmID alg) throws NoSuchAlgorithmException;
}
