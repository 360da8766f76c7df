package iaik.x509.ocsp;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

/**
 * This class creates objects that are implemented specific for this
 * OCSP implementation
 */
final class LocalFactory extends Factory {

  /**
   *  Creates an instance of LocalFactory.
   *  This constructor is not public, because the factory instances should be
   *  reachable only from the implementation.
   */
  protected LocalFactory() { }

  /**
   * Overridden only to make the inherited method callable within this package.
   */
  protected void register(Class interfaceClass,
                                 Object factoryInstance,
                                 Class factoryInstanceClass)
  {
    super.register(interfaceClass, factoryInstance, factoryInstanceClass);
  }

  /**
   * Needs a public no-argument constructor on the class; otherwise the reflective failure is
   * rethrown as an unchecked InternalErrorException.
   */
  protected Object create(Class interfaceClass) {
    try {
      return interfaceClass.newInstance();
    } catch (InstantiationException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    } catch (IllegalAccessException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    }
  }

  /**
   * Passes straight to Factory, so its InstantiationException reaches the caller unchanged.
   */
  protected Object create(Class interfaceClass,
                                 Object factoryInstance,
                                 boolean factoryInstanceClassSuitable)
    throws InstantiationException
  {
    return super.create(interfaceClass, factoryInstance,
                        factoryInstanceClassSuitable);
  }
}
