package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.KeyWrapAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.util.URI;
import iaik.ixsil.init.IXSILInit;

/**
* <p>This is an implementation of the KeyWrapAlgorithmFactory Class that looks up the
* implementation Class configured for an algorithm URI and creates an instance of it.</p>
*/
public class KeyWrapAlgorithmFactoryDefaultImpl extends KeyWrapAlgorithmFactory {

  /**
  * Creates a new instance of this class.
  */
  public KeyWrapAlgorithmFactoryDefaultImpl() {
  }

  /**
  * Creates an instance of an initialised KeyWrapAlgorithm object suitable
  * for performing operations using the identified URI.
  * @param algorithmURI is a URI identifying the algorithm that will be used by the returned
  * KeyWrapAlgorithm object.
  * @return the initialised KeyWrapAlgorithm object.
  * @exception KeyWrapAlgorithmException Thrown if the algorithm URI
  * is not supported.
  */
  public KeyWrapAlgorithm createKeyWrapAlgorithm(URI algorithmURI)
    throws KeyWrapAlgorithmException {
    // Every call returns a new algorithm instance with its URI already set.
    KeyWrapAlgorithm retval;
    String algImplClass = null;

    if (algorithmURI == null) {
      // Unlike the other argument checks, this one passes no argument name.
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01");
    }
    try {
      // The URI string is the property key, so it must match the configured spelling exactly; case
      // is not ignored here.
      algImplClass = XMLEInit.getAlgorithmProperty(algorithmURI.toString());
    }
    catch (Exception e) {
      throw new KeyWrapAlgorithmException(e);
    }

    // A missing mapping means the URI is not supported.
    if (algImplClass == null) {
      Object arg01[] = {algorithmURI.toString()};
      throw new KeyWrapAlgorithmException("KeyWrapAlgorithm.13",arg01);
    }
    try {
      // The configured class must implement KeyWrapAlgorithm, or the cast fails and is reported
      // with the class name and the URI.
      retval = (KeyWrapAlgorithm)
                        (IXSILInit.forName(algImplClass)).newInstance();
      // setURI must come right after construction, because implementations ignore any later call.
      retval.setURI(algorithmURI);
    }
    catch (Exception e) {
      Object arg01[] = {algImplClass, algorithmURI.toString()};
      throw new KeyWrapAlgorithmException("KeyWrapAlgorithm.12",arg01,e);
    }
    return retval;
  }

}
