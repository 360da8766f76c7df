/*
 * Creates the configured factory by reading a class name from the XMLEInit property
 * EncryptionAlgorithmFactory.ImplementingClass, loading it through IXSILInit.forName and calling
 * its no-argument constructor. Any exception during lookup, loading, instantiation or the cast is
 * wrapped in an EncryptionAlgorithmException.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

public abstract class EncryptionAlgorithmFactory {
  private static final String implementingClassProperty = "EncryptionAlgorithmFactory.ImplementingClass";
  
  public abstract EncryptionAlgorithm createEncryptionAlgorithm(URI algorithmURI) throws EncryptionAlgorithmException;
  
  public static EncryptionAlgorithmFactory createFactory() throws EncryptionAlgorithmException {
    try {
      return (EncryptionAlgorithmFactory)IXSILInit.forName(XMLEInit.getInitProperty("EncryptionAlgorithmFactory.ImplementingClass"))
        .newInstance();
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncyptionAlgorithmFactory.01", e);
    } 
  }
}
