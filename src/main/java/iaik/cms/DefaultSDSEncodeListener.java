package iaik.cms;

import iaik.x509.X509CRL;

import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * This is a default SDSEncodeListener, which adds the SignerInfos, Certificates and CRLs
 * of this instance to the SignedDataStream in the beforeComputeSignature method and
 * verifies the signatures in the afterComputeSignature method. During verification, if a
 * signature error occurs, the subject of the corresponding signer certificate is
 * included in the error message.
 */
public class DefaultSDSEncodeListener extends SDSEncodeListener {

  /**
   * The certificates.
   */
  protected Certificate[] certificates_;


  /**
   * The CRLs.
   */
  protected X509CRL[] crls_;


  /**
   * The SignerInfos.
   */
  protected SignerInfo[] signerInfos_;


  /**
   * Verifies the signatures of all signers.
   *
   * @param sds The current SignedDataStream being encoded.
   * @exception CMSException If a signature cannot be verified.
   */
  protected void afterComputeSignature(SignedDataStream sds) throws CMSException {
    // Every signer is verified by index, and the first failing signature stops encoding with an
    // exception.
    SignerInfo[] signerInfos = sds.getSignerInfos();
    for (int i=0; i<signerInfos.length; i++) {
      try{
        sds.verify(i);
      }catch(SignatureException e){
        // The subject of the signer certificate is looked up only for the error message; it is put
        // directly in front of the exception text with no separator.
        throw new CMSException("Signature ERROR from signer: " +
          sds.getCertificate(signerInfos[i].getSignerIdentifier()).getSubjectDN() +
          e.getMessage());
      }
    }
  }


  /**
   * Adds the certificates, the CRLs and the SignerInfo objects to the current
   * SignedDataStream.
   *
   * @param sds The current SignedDataStream being encoded.
   * @exception CMSException In case of an error while processing the data.
   */
  protected void beforeComputeSignature(SignedDataStream sds) throws CMSException {

    // add the certificates
    sds.addCertificates(certificates_);

    // add the CRLS
    sds.addCRLs(crls_);

    // add all SignerInfo objects to the SignedDataStream if there are any
    try {
      // Certificates and CRLs are passed on even when null, while SignerInfos are skipped when
      // null; any failure while adding them is wrapped in a CMSException.
      if (signerInfos_ != null) {
        for (int i=0; i<signerInfos_.length; i++)
          sds.addSignerInfo(signerInfos_[i]);
      }
    } catch (Exception ex) {
      throw new CMSException("Error adding signer info: " + ex.toString());
    }
  }


  /**
   * Returns the stored certificates.
   *
   * @return The stored certificates.
   */
  public Certificate[] getCertificates() {
    return certificates_;
  }


  /**
   * Returns the stored CRLs.
   *
   * @return The stored CRLs.
   */
  public X509CRL[] getCrls() {
    return crls_;
  }


  /**
   * Returns the stored SignerInfos.
   *
   * @return The stored SignerInfos.
   */
  public SignerInfo[] getSignerInfos() {
    return signerInfos_;
  }


  /**
   * Sets the certificates that shall be added to the SignedData object into which the
   * content gets encoded.
   *
   * @param certificates The certificates that shall be added to the SignedData objects.
   */
  public void setCertificates(Certificate[] certificates) {
    certificates_ = certificates;
  }


  /**
   * Sets the CRLs that shall be added to the SignedData object into which the
   * content gets encoded.
   *
   * @param crls The CRLs that shall be added to the SignedData objects.
   */
  public void setCrls(X509CRL[] crls) {
    crls_ = crls;
  }


  /**
   * Sets the SignerInfos that shall be added to the SignedData object into which the
   * content gets encoded.
   *
   * @param signerInfos The SignerInfos or null if no signer info shall be added.
   */
  public void setSignerInfos(SignerInfo[] signerInfos) {
    signerInfos_ = signerInfos;
  }

}
