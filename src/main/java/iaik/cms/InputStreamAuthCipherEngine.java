package iaik.cms;

/**
 * Stream cipher engine for authenticated encryption modes.
 */
public interface InputStreamAuthCipherEngine extends InputStreamCipherEngine, MacAADEngine {

}
