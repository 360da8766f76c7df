package com.solrator.toolkit.archive;

import com.solrator.toolkit.exceptions.CertificationException;

import iaik.x509.X509Certificate;

import java.security.SignatureException;

/**
 * Contain information about the result of an Entrust Archive operation.
 */
public class ArchiveResults {
  
  private boolean crcOk;
  
  private boolean signatureValid; 
  
  private SignatureException signatureException;
  
  private CertificationException encryptionCertificateException;
  
  private CertificationException verificationCertificateException;

  private X509Certificate originatorEncryptionCertificate;
  
  private X509Certificate originatorVerificationCertificate;
  
  private PemOptions archiveOptions;
  
  /**
   * Only the package creates results. crcOk and signatureValid stay false, and every object field
   * stays null, until the matching setter runs.
   */
  ArchiveResults() {
  }

  void setArchiveOptions(PemOptions archiveOptions){
    // Stores a new PemOptions built from the argument rather than the caller's instance, so the
    // later getArchiveOptions result is not that same object.
    this.archiveOptions = new PemOptions(archiveOptions);
  }
  
  void setCrcOk(boolean crcOk) {
    this.crcOk = crcOk;
  }

  void setSignatureValid(boolean signatureValid) {
    this.signatureValid = signatureValid;
  }

  void setOriginatorCertificates(X509Certificate originatorEncryptionCertificate, 
                                 X509Certificate originatorVerificationCertificate) {
    this.originatorEncryptionCertificate = originatorEncryptionCertificate;
    this.originatorVerificationCertificate = originatorVerificationCertificate;
  }
  
  /**
   * Any of the three may be null. Each call replaces all three values, so passing null clears one
   * set by an earlier call.
   */
  void setVerificationFailures(SignatureException signatureException,
                               CertificationException encryptionCertificateException,
                               CertificationException verificationCertificateException) {
    this.signatureException = signatureException;
    this.encryptionCertificateException = encryptionCertificateException;
    this.verificationCertificateException = verificationCertificateException;
  }

  /**
   * Get the Cyclic Redundancy Check state.
   * @return boolean
   */
  public boolean isCrcOk(){
    return this.crcOk;
  }
  
  /**
   * Get the signature verification state.
   * @return boolean
   */
  public boolean isSignatureValid(){
    return this.signatureValid;
  }
  
  /**
   * Get the signature verification exception (if any).
   * @return SignatureException
   */
  public SignatureException getSignatureException(){
    return this.signatureException;
  }
  
  /**
   * Get the originator encryption certificate. The originator's 
   * encryption certificate, if available, is returned.
   * @return X509Certificate or null if there is no originator encryption certificate
   */
  public X509Certificate getOriginatorEncryptionCertificate(){
    return this.originatorEncryptionCertificate;
  }
  
  
  /**
   * Returns the value passed to setVerificationFailures, or null if none was set.
   */
  public CertificationException getEncryptionCertificateException(){
    return this.encryptionCertificateException;
  }

  /**
   * Get the originator verification certificate. The originator's 
   * verification certificate, if available, is returned.
   * @return X509Certificate or null if there is no originator verification certificate
   */
  public X509Certificate getOriginatorVerificationCertificate(){
    return this.originatorVerificationCertificate;
  }

  /**
   * Returns the value passed to setVerificationFailures, or null if none was set.
   */
  public CertificationException getVerificationCertificateException(){
    return this.verificationCertificateException;
  }

  /**
   * Get the options that were used to create the Archive. 
   * @return PemOptions
   */
  public PemOptions getArchiveOptions(){
    return this.archiveOptions;
  }
  
}
