package iaik.cms;

/**
 * A MAC engine that also authenticates additional data (AEAD modes such as GCM or CCM).
 */
public interface MacAADEngine extends MacEngine {

  /**
   * Sets the additional authenticated data.
   *
   * @param aad the additional authenticated data
   */
  public void setAdditionalAuthData(byte[] aad);

  /**
   * Returns the additional authenticated data.
   *
   * @return the additional authenticated data, or null if not set
   */
  public byte[] getAdditionalAuthData();

  /**
   * Sets the MAC to be checked when decrypting.
   *
   * @param mac the MAC
   */
  public void setMac(byte[] mac);

}
