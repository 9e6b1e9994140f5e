package iaik.cms;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The default content factory: it keeps, per parent class (Content or ContentStream), the
 * implementation class registered for each content type and creates new instances of it.
 */
class c implements ContentFactory {

  /** The registered classes, keyed by parent class and content type. */
  private final HashMap registry = new HashMap();

  /**
   * Creates an empty factory.
   */
  public c() {
  }

  /**
   * Creates a new instance of the class registered for the given parent and content type. The
   * class's no-arg constructor is used even if it is protected.
   *
   * @param parent the parent class (Content or ContentStream)
   * @param contentType the content type
   * @param flag not used
   * @return the new instance
   * @exception InstantiationException if no class is registered or it cannot be instantiated
   */
  public Object create(Class parent, Object contentType, boolean flag)
      throws InstantiationException {
    Class clazz;
    // HashMap is not thread-safe, so lookups and registrations share this lock.
    synchronized (registry) {
      // The key is a two-element list with element-wise equality, so a fresh list finds the entry
      // put by register. contentType must compare by value.
      clazz = (Class) registry.get(Arrays.asList(parent, contentType));
    }
    if (clazz == null) {
      throw new InstantiationException("No implementation registered for " + contentType);
    }
    try {
      Constructor ctor = clazz.getDeclaredConstructor();
      // Lets protected or private no-arg constructors be used. A class without one ends in
      // InstantiationException.
      ctor.setAccessible(true);
      return ctor.newInstance();
    } catch (Exception ex) {
      throw new InstantiationException("Cannot create " + clazz.getName() + ": " + ex);
    }
  }

  /**
   * Registers the implementation class for the given parent and content type.
   *
   * @param parent the parent class (Content or ContentStream)
   * @param contentType the content type
   * @param implClass the implementation class
   */
  public void register(Class parent, Object contentType, Class implClass) {
    synchronized (registry) {
      // Registering the same parent and content type again replaces the earlier class.
      registry.put(Arrays.asList(parent, contentType), implClass);
    }
  }
}
