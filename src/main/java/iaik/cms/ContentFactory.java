/*
 * Interface for a factory that registers implementation classes and creates instances, both keyed
 * by a parent class and content type.
 */
package iaik.cms;

interface ContentFactory {

  Object create(Class parent, Object contentType, boolean flag) throws InstantiationException;

  void register(Class parent, Object contentType, Class implClass);
}
