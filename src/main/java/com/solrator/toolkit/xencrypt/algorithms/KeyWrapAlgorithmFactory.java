package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.KeyWrapAlgorithmException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

/**
* <p>This is an abstract class that is used by the XMLEncryption implementation to
* obtain instances of key wrap algorithms.</p>
* <p>The name of the concrete class that is instantiated is read from the init
* property <code>KeyWrapAlgorithmFactory.ImplementingClass</code>.</p>
*/
public abstract class KeyWrapAlgorithmFactory {

  /**
   * Init property key whose value names the concrete factory class.
   */
  private static final String implementingClassKey =
                                    "KeyWrapAlgorithmFactory.ImplementingClass";

  /**
  * <p>Used by the XMLENC implementation to obtain an instance of
  * this (abstract) class.</p>
  * <p>Returns a new instance of the concrete class named by the init
  * property KeyWrapAlgorithmFactory.ImplementingClass.</p>
  * @return the newly created KeyWrapAlgorithmFactory.
  * @exception KeyWrapAlgorithmException Thrown if there is some problem in obtaining an instance
  * of the requested concrete class.
  */
  public static KeyWrapAlgorithmFactory createFactory() throws KeyWrapAlgorithmException {
    KeyWrapAlgorithmFactory retval;

    try {
      // A new factory is built on each call. Lookup, loading, instantiation and cast failures are
      // all reported as one KeyWrapAlgorithm.14, with the cause kept.
      retval = (KeyWrapAlgorithmFactory)
                        (IXSILInit.forName(XMLEInit.getInitProperty(implementingClassKey))).newInstance();
    }
    catch (Exception e) {
      throw new KeyWrapAlgorithmException("KeyWrapAlgorithm.14",e);
    }
    return retval;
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
  public abstract KeyWrapAlgorithm createKeyWrapAlgorithm(URI algorithmURI)
    throws KeyWrapAlgorithmException;

}
