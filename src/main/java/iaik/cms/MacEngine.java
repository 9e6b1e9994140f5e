package iaik.cms;

/**
 * An engine that calculates a MAC (or authentication tag).
 */
public interface MacEngine {

  /**
   * Returns the MAC calculated over the processed data.
   *
   * @return the MAC
   * @exception CMSCryptoException if the MAC cannot be obtained
   */
  public byte[] getMac() throws CMSCryptoException;

}
