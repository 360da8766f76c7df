// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps (type, key) pairs to implementation classes and creates instances of them.
 */
public class Factory {

  private final Map<Class, Map<Object, Class>> registry = new HashMap<>();

  protected Factory() {
  }

  /**
   * Creates an instance of a class through its no-argument constructor.
   */
  protected Object create(Class cls) throws InstantiationException {
    try {
      return cls.getDeclaredConstructor().newInstance();
    } catch (InstantiationException e) {
      throw e;
    } catch (ReflectiveOperationException e) {
      InstantiationException ie = new InstantiationException("Cannot create " + cls.getName());
      ie.initCause(e);
      throw ie;
    }
  }

  /**
   * Creates an instance of the class registered for the type and key.
   * @param type the type asked for
   * @param key the key it was registered under
   * @param keyIsInstance whether a key that already is an instance of the type is returned itself
   * @exception InstantiationException if nothing is registered or the class cannot be created
   */
  protected Object create(Class type, Object key, boolean keyIsInstance)
      throws InstantiationException {
    if (keyIsInstance && type.isInstance(key)) {
      return key;
    }
    Map<Object, Class> m = registry.get(type);
    Class impl = m == null ? null : m.get(key);
    if (impl == null) {
      throw new InstantiationException("No " + type.getName() + " registered for " + key);
    }
    return create(impl);
  }

  /**
   * Registers the class that implements the type for the key.
   */
  protected void register(Class type, Object key, Class implementation) {
    registry.computeIfAbsent(type, t -> new HashMap<>()).put(key, implementation);
  }
}
