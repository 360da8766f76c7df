/*
 * Builds an algorithm object from its URI. It looks up an implementing class name in the XMLEInit
 * algorithm properties, calls that class's no-argument constructor and hands the object the URI
 * through setURI.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

public class EncryptionAlgorithmFactoryDefaultImpl
  extends EncryptionAlgorithmFactory
{
  public EncryptionAlgorithm createEncryptionAlgorithm(URI algorithmURI) throws EncryptionAlgorithmException {
    try {
      if (algorithmURI == null)
        throw new XMLEIllegalArgumentException(
            "XMLEIllegalArgument.01"); 
    } catch (Exception e1) {
      throw e1;
    } 
    EncryptionAlgorithm ss = null;
    String ssString;
    try {
      ssString = XMLEInit.getAlgorithmProperty(algorithmURI.toString());
    } catch (Exception e) {
      throw new EncryptionAlgorithmException(e);
    } 
    
    // No class is configured for this URI; the error carries the URI as its message argument.
    if (ssString == null) {
      Object[] msgargs1 = { algorithmURI.toString() };
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.17", msgargs1);
    } 
    
    // Failures in loading or instantiating the class, a class that is not an EncryptionAlgorithm,
    // or a failing setURI all end here, with the class name and URI as message arguments.
    try {
      ss = (EncryptionAlgorithm)IXSILInit.forName(ssString).newInstance();
      ss.setURI(algorithmURI);
    } catch (Exception e) {
      Object[] msgargs1 = { ssString, algorithmURI.toString() };
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.16", msgargs1, e);
    } 
    return ss;
  }
}
