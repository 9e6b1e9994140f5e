/*
 * Joins ByteArrayCipherEngine and MacAADEngine into one type with no added methods.
 */
package iaik.cms;

public interface ByteArrayAuthCipherEngine extends ByteArrayCipherEngine, MacAADEngine {

}
