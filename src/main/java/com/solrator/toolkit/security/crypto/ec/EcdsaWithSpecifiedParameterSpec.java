package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

import java.security.spec.AlgorithmParameterSpec;

/**
 * ECDSA mapping between AlgorithmParameterSpec and AlgorithmParameters.
 *
 * The parameters consist of the hash algorithm only: <br>
 *
 * <pre>
 * hashAlgorithm AlgorithmIdentifier
 * </pre>
 *
 *
 * @see com.solrator.toolkit.security.crypto.ec.EcdsaWithSpecifiedSignature
 */
public class EcdsaWithSpecifiedParameterSpec implements AlgorithmParameterSpec, ASN1Type {

  /**
   * 'hashAlgorithm' member.
   */
  private AlgorithmID hashAlgorithm;


  /**
   * Creates the algorithm parameter set with default parameters, using SHA-256 as the hash algorithm.
   */
  public EcdsaWithSpecifiedParameterSpec() {
    // fill in default parameter set, use SHA-256 by default
    hashAlgorithm = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha256.clone();
  }


  /**
   * Creates the algorithm parameter set with the provided parameters.
   *
   * @param hashAlgorithm the hash algorithm.
   */
  public EcdsaWithSpecifiedParameterSpec(AlgorithmID hashAlgorithm) {
    // Null is rejected here so that toASN1Object and the copy constructor can use the field
    // without checks. The argument is stored as given.
    if (hashAlgorithm == null) {
      throw new IllegalArgumentException("The hash algorithm is required ('hashAlgorithm' cannot be null)");
    }

    // set data members
    this.hashAlgorithm = hashAlgorithm;
  }


  /**
   * Creates the algorithm parameter set from the provided ASN.1 encoding.
   *
   * @param encoding the ASN.1 encoding.
   * @throws CodingException should the parameters not be encoded as expected.
   */
  public EcdsaWithSpecifiedParameterSpec(ASN1Object encoding) throws CodingException {
    decode(encoding);
  }


  /**
   * Copy constructor.
   *
   * @param sourceParameters the algorithm parameter set to copy.
   */
  EcdsaWithSpecifiedParameterSpec(EcdsaWithSpecifiedParameterSpec sourceParameters) {
    if (sourceParameters == null) {
      throw new IllegalArgumentException("The SPECIFIEDwithECDSA algorithm parameters being copied cannot be null");
    }

    // copy internal data
    hashAlgorithm = new AlgorithmID(sourceParameters.hashAlgorithm);
  }


  /**
   * Accessor for the 'hashAlgorithm' data member.
   *
   * @return the hash algorithm.
   */
  public AlgorithmID getHashAlgorithm() {
    // Returns the stored object itself.
    return hashAlgorithm;
  }


  @Override
  public ASN1Object toASN1Object() {
    // The encoding is the hash AlgorithmIdentifier alone, with no wrapper added around it.
    return hashAlgorithm.toASN1Object();
  }


  @Override
  public void decode(ASN1Object encoding) throws CodingException {
    if (encoding == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }

    // Cleared first, so a failed decode never leaves an earlier hash algorithm in place.
    hashAlgorithm = null;

    try {
      hashAlgorithm = new AlgorithmID(encoding);
    }
    catch (Exception e) {
      // Any failure while parsing, not only a coding error, is reported as a CodingException.
      throw new CodingException("HashAlgorithm decode error", e);
    }
  }


  /**
   * Returns a formatted string of the ASN.1 encoding of this parameter set.
   *
   * @return formatted string of the ASN.1 encoding of this parameter set.
   */
  @Override
  public String toString() {
    return ASN1.print(toASN1Object());
  }

}
