/*
 * Package-local Factory subclass that builds implementation objects reflectively through their
 * no-argument constructor, and leaves the parameterised creation and registration to the Factory
 * base class.
 */
package iaik.pkcs.pkcs12;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

/**
 * Factory to create local implementations.
 */
class LocalImplFactory extends Factory {

  /**
   * Create a new LocalImplFactory.
   */
  LocalImplFactory() {
  }
  
  /**
   * Uses cls's no-argument constructor; both reflection failures are rethrown as
   * InternalErrorException, keeping the original as cause.
   */
  protected Object create(Class cls) throws InstantiationException {
    try {
      return cls.newInstance();
    } catch (InstantiationException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    } catch (IllegalAccessException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    }
  }

  protected Object create(Class cls, Object param, boolean direct) throws InstantiationException {
    return super.create(cls, param, direct);
  }
  
  protected void register(Class implclass, Object param, Class clss) {
    super.register(implclass, param, clss);
  }

}
