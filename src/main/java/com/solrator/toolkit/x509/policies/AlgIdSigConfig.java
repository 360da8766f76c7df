/*
 * Wraps one signature algorithm whose equality and hash code depend only on the algorithm ID it
 * holds, so two instances with the same ID compare equal even if their names differ.
 */
package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

final class AlgIdSigConfig extends EntrustSigConfig.SingleAlgSigConfig {
  /**
   * Field initializers run after the superclass constructor returns, so this ID reflects the
   * arguments passed to super.
   */
  private AlgorithmID algId = getSigAlgorithmId();

  AlgIdSigConfig(String name, String defaultAlg, ObjectID sigOid, AlgorithmParameterSpec parms, ObjectID hashOid) {
    super(name, defaultAlg, ObjectID.getObjectID(sigOid.getID()), parms, hashOid, -1);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null)
      return false;
    if ((o instanceof AlgIdSigConfig) == false)
      return false;
    return algId.equals(((AlgIdSigConfig) o).algId);
  }

  @Override
  public int hashCode() {
    return algId.hashCode();
  }
}
