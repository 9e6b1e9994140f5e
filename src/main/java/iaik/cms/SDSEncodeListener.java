package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;

/**
 * An implementation of this class needs to be set at the SignedDataStream to
 * listen to events during the processing of data.
 */
public abstract class SDSEncodeListener {

  /**
   * The OutputStream to process data from.
   */
  protected OutputStream outputStream_;

  /**
   * A report to accumulate diverse information.
   */
  protected Object report_;
  
  /**
   * The digest algorithms to use for the SignerInfos.
   */
  protected AlgorithmID[] digestAlgorithms_;
  
  /**
   * This method is executed after the signature is computed.
   *   
   * @param source The source of the current event.
   * @throws CMSException If some error occurs during processing the current 
   *         event.
   */
  protected abstract void afterComputeSignature(final SignedDataStream source)
  throws CMSException;
  
  /**
   * This method is executed before the signature is computed.
   * 
   * @param source The source of the current event.
   * @throws CMSException If some error occurs during processing the current 
   *         event.
   */
  protected abstract void beforeComputeSignature(final SignedDataStream source)
  throws CMSException;
  
  /**
   * Returns the digest algorithms used for the SignedData.
   * 
   * @return Returns the digest algorithms.
   */
  public AlgorithmID[] getDigestAlgorithms() {
    // Returns the stored array itself, or null if nothing was set.
    return digestAlgorithms_;
  }
  
  /**
   * Returns the current OutputStream set.
   * 
   * @return The current OutputStream set.
   */
  public OutputStream getOutputStream() {
    return outputStream_;
  }
    
  /**
   * Returns the current report Object.
   * 
   * @return the current report Object.
   */
  public Object getReport() {
    // No setter exists here; report_ stays null unless a subclass assigns it.
    return report_;
  }
  
  /**
   * Sets the digest algorithms used for the SignedData.
   * 
   * @param digestAlgorithms The digestAlgorithms to set.
   */
  public void setDigestAlgorithms(final AlgorithmID[] digestAlgorithms) {
    // The array is stored as given, not copied, so later changes by the caller show through
    // getDigestAlgorithms.
    digestAlgorithms_ = digestAlgorithms;
  }
  
  /**
   * Sets the OutputStream to process the data at.
   * 
   * @param outputStream The OutputStream to process the data.
   */
  public void setOutputStream(OutputStream outputStream) {
    // Stored as given; null is accepted.
    outputStream_ = outputStream;
  }
    
}
