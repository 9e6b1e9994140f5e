package iaik.cms;

/**
 * Creates and registers content implementations, keyed by the parent class and a content type.
 */
interface ContentFactory {

  Object create(java.lang.Class parent, java.lang.Object param1, boolean param2) throws java.lang.InstantiationException;

  void register(java.lang.Class param1, java.lang.Object param2, java.lang.Class param3);
}
